/*
 * Forwards values into a mediator only when they differ from its current value.
 */
package io.oblatec.internal.countdown

import androidx.lifecycle.MediatorLiveData

/**
 * Observer for the LiveData cache that forwards only changed values.
 *
 * @property mediator Result [MediatorLiveData] that this observer consumes.
 */
internal class LiveDataCacheObserver<X>(
    private val mediator: MediatorLiveData<X>
) : (X) -> Unit {

    override fun invoke(new: X) {
        // A first null is dropped, because an unset mediator already reports null.
        if (mediator.value != new) {
            mediator.value = new
        }
    }
}
