/*
 * Coroutine dispatcher that runs blocks on a Handler's looper, by default the main one. Its
 * immediate variant runs blocks inline when already on that looper and posts them otherwise.
 */
package io.oblatec.internal.countdown

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Dispatches execution onto a given Handler.
 *
 * @property invokeImmediately If set, coroutines are executed on the caller's thread
 *           instead of posting to a handler, if possible.
 * @property handler Handler the blocks are posted to.
 */
internal class HandlerDispatcher(
    private val invokeImmediately: Boolean,
    private val handler: Handler = Handler(Looper.getMainLooper())
) : MainCoroutineDispatcher() {

    /**
     * Built lazily as a variant sharing the same handler, or is itself when already immediate.
     */
    override val immediate: HandlerDispatcher by lazy {
        if (invokeImmediately) this else HandlerDispatcher(true, handler)
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (isDispatchNeeded(context)) {
            // When a regular post is rejected, try the front of the queue instead.
            if (handler.post(block).not()){
                handler.postAtFrontOfQueue(block)
            }
        } else {
            block.run()
        }
    }

    /**
     * For example, an immediate dispatcher called on the handler's looper gets false here, and
     * dispatch runs the block inline.
     */
    override fun isDispatchNeeded(context: CoroutineContext) =
        !invokeImmediately || Looper.myLooper() != handler.looper
}
