/*
 * The scope that display banner units run in: main thread, and one failing child does not cancel
 * the others.
 */
package io.oblatec.internal.coroutine

import io.oblatec.sdk.OblatecSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

@Suppress("FunctionName")
internal fun DefaultCoroutineScope(): CoroutineScope =
    CoroutineScope(SupervisorJob() + OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER)
