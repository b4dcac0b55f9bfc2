/*
 * The two halves of a display banner unit's state: where its ad request stands and what its view
 * shows.
 */
package io.oblatec.internal.state

enum class NetworkState { IDLE, LOADING, CACHED, FAILED }

enum class ViewState { NOT_CREATED, HIDDEN, VISIBLE, DESTROYED }
