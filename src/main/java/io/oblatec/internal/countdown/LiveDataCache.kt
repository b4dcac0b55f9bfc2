/*
 * Wraps each LiveData in a single cached MediatorLiveData that drops repeated values, so every
 * caller of one source shares the same filtered stream.
 */
package io.oblatec.internal.countdown

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Cache of distinctUntilChanged [LiveData] sources.
 *
 * The purpose of these sources is to avoid duplicated triggers because of same value set.
 *
 * The cache is used for getting (and computing if necessary) these sources.
 */
internal object LiveDataCache {

    // The wrapper holds its source through addSource, so it is kept weakly too; otherwise the
    // weak key could never clear.
    private val cache = WeakHashMap<LiveData<*>, WeakReference<LiveData<*>>>()

    @Suppress("UNCHECKED_CAST")
    fun <X> getOrCreate(source: LiveData<X>): LiveData<X> {
        // While its wrapper is still held, the same source always yields the same wrapper.
        return (cache[source]?.get() ?: createDistinctSource(source).also {
            cache[source] = WeakReference(it)
        }) as LiveData<X>
    }

    private fun <X> createDistinctSource(source: LiveData<X>): LiveData<X> {
        val result = MediatorLiveData<X>()

        val observer = LiveDataCacheObserver(result)
        // MediatorLiveData only collects from its sources while it has active observers, so values
        // reach the filter only then.
        result.addSource(source) {
            observer(it)
        }

        return result
    }
}
