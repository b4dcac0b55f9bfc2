/*
 * Pairs a PlayerState with an untyped, optional payload that defaults to null.
 */
package io.oblatec.internal.audioplayer

public data class PlayerStateData(val state: PlayerState, val stateData: Any? = null)
