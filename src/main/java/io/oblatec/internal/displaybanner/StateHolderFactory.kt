/*
 * Creates independent StateHolder instances from either the default DisplayBannerAdUnitState or a
 * given state. Each call creates its own flow, so holders made by the same factory never share
 * updates.
 */
package io.oblatec.internal.displaybanner

import io.oblatec.internal.state.DisplayBannerAdUnitState

/**
 * Factory for creating [StateHolder] instances.
 *
 * Provides a centralized way to create state holders with default or custom initial states.
 */
interface StateHolderFactory {

    /**
     * Creates a new [StateHolder] with the default initial state.
     *
     * @return A new [StateHolder] instance initialized with default [DisplayBannerAdUnitState].
     */
    fun create(): StateHolder

    /**
     * Creates a new [StateHolder] with a custom initial state.
     *
     * @param initialState The initial [DisplayBannerAdUnitState] to use.
     * @return A new [StateHolder] instance initialized with the provided state.
     */
    fun create(initialState: DisplayBannerAdUnitState): StateHolder

    /**
     * Default implementation of [StateHolderFactory].
     */
    class DefaultStateHolderFactory : StateHolderFactory {

        override fun create(): StateHolder {
            // Uses DefaultStateHolder's default argument, which builds a new
            // DisplayBannerAdUnitState on each call.
            return StateHolder.DefaultStateHolder()
        }

        override fun create(initialState: DisplayBannerAdUnitState): StateHolder {
            return StateHolder.DefaultStateHolder(initialState)
        }
    }
}
