/*
 * Returns the cached duplicate-dropping wrapper for this LiveData, so repeated calls share one
 * mediator.
 */
package io.oblatec.internal.countdown

import androidx.lifecycle.LiveData

/**
 * A LiveData instance that evicts duplicate emissions of data.
 *
 * The distinct LiveData is taken from a cache instead of being created on every call.
 */
internal fun <X> LiveData<X>.distinctUntilChanged(): LiveData<X> {
    return LiveDataCache.getOrCreate(this)
}
