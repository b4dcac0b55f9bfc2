/*
 * The states an audio ad's player goes through.
 */
package io.oblatec.internal.audioplayer

enum class PlayerState { Idle, Loading, Ready, Playing, Paused, Ended, Error }
