/*
 * Keeps the plain (non-rewarded) audio ad unit that was built last, while it is alive.
 */
package io.oblatec.sdk.internal.ad

internal object AdPlaybackStateManager {
    @Volatile
    var plainAdUnit: AdUnitBase<*>? = null
        private set

    fun setPlainAdUnit(adUnit: AdUnitBase<*>) {
        plainAdUnit = adUnit
    }

    fun clear(adUnit: AdUnitBase<*>) {
        if (plainAdUnit === adUnit) plainAdUnit = null
    }
}
