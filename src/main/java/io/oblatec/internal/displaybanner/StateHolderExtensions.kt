/*
 * Reads the current state value directly from the holder's StateFlow without collecting or
 * suspending.
 */
package io.oblatec.internal.displaybanner

import io.oblatec.internal.state.DisplayBannerAdUnitState

/**
 * Extension function to get the current ad unit state value.
 *
 * Returns the current [DisplayBannerAdUnitState] from the state holder.
 *
 * @return The current [DisplayBannerAdUnitState].
 */
internal fun StateHolder.get(): DisplayBannerAdUnitState {
    return this.state.value
}
