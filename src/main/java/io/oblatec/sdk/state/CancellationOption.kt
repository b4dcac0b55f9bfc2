package io.oblatec.sdk.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/*
 * Controls whether execute cancels the given scope.
 *
 * Use CancellationOption.DoNotCancel to leave the scope running.
 * Nothing is cancelled when no scope is given.
 */
internal enum class CancellationOption {
    Cancel {
        override fun execute(scope: CoroutineScope?, message: String?) {
            // A null message falls back to the constant name, so the cancellation still carries a
            // message.
            scope?.cancel(message ?: name)
        }
    },

    DoNotCancel,
    ;

    /**
     * Only Cancel overrides this, so DoNotCancel keeps the no-op.
     */
    open fun execute(scope: CoroutineScope? = null, message: String? = null) {
        // Default to no-op
    }
}
