/*
 * Exposes five named coroutine dispatchers so that each implementation decides which dispatcher
 * backs each role.
 */
package io.oblatec.internal.countdown

import kotlinx.coroutines.CoroutineDispatcher

interface DispatcherProvider {
    val main: CoroutineDispatcher
    val mainImmediate: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
    val unconfined: CoroutineDispatcher
}
