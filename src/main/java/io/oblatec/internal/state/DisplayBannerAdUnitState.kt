package io.oblatec.internal.state

/**
 * The complete state for a Display Banner Ad Unit.
 *
 * This data class holds the state of both the [NetworkState] and [ViewState]
 *  for a single ad unit, providing a single source of
 * truth for its status.
 *
 * @property networkState The current network state of the ad.
 * @property viewState The current view state of the banner.
 */
data class DisplayBannerAdUnitState(
    val networkState: NetworkState = NetworkState.IDLE,
    val viewState: ViewState = ViewState.NOT_CREATED,
)
