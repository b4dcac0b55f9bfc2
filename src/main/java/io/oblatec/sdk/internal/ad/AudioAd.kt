/*
 * The audio of one ad: an ExoPlayer playing the ad's media file, and the device's audio state
 * (volume, headphones) that tracking and the reward read.
 */
package io.oblatec.sdk.internal.ad

import android.media.AudioManager
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.oblatec.internal.audioplayer.HeadphoneMonitor
import io.oblatec.internal.audioplayer.PlayerErrorData
import io.oblatec.internal.audioplayer.PlayerState
import io.oblatec.internal.audioplayer.PlayerStateData
import io.oblatec.internal.countdown.getDeviceVolumePercent
import io.oblatec.internal.pacing.AdViewModel
import kotlin.math.ceil

internal class OblatecAudioManager(private val audioManager: AudioManager) {
    @Suppress("DEPRECATION")
    val headphoneStatus: HeadphoneMonitor.HeadphoneStatus
        get() = if (audioManager.isWiredHeadsetOn || audioManager.isBluetoothA2dpOn) HeadphoneMonitor.HeadphoneStatus.CONNECTED
        else HeadphoneMonitor.HeadphoneStatus.DISCONNECTED

    fun getDeviceVolumePercent(): Float = audioManager.getDeviceVolumePercent()

    /** Raises the music volume to the reward's minimum share of its maximum, never lowers it. */
    fun raiseVolumeTo(share: Double) {
        val minimum = ceil(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * share).toInt()
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < minimum) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, minimum, 0)
        }
    }
}

internal class AudioAd(val viewModel: AdViewModel, private val player: ExoPlayer, audioManager: AudioManager) {
    val oblatecAudioManager = OblatecAudioManager(audioManager)
    var isCoveredByView = false

    /** Set once the user has raised the volume for the reward: from then on it must stay audible. */
    var isAudibilityCurrentlyEnforced = false
        private set

    /** The device was muted when the ad was prepared, so the ad plays silently beside the game's audio. */
    var isZeroVolumeAd = false
        private set

    var onStateChange: (PlayerStateData) -> Unit = {}
    private var released = false

    val positionMs: Long get() = player.currentPosition
    val durationMs: Long get() = player.duration

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) =
                onStateChange(PlayerStateData(if (isPlaying) PlayerState.Playing else PlayerState.Paused))

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) onStateChange(PlayerStateData(PlayerState.Ended))
            }

            override fun onPlayerError(error: PlaybackException) =
                onStateChange(PlayerStateData(PlayerState.Error, PlayerErrorData(error.errorCode, error)))
        })
    }

    fun prepare() {
        isZeroVolumeAd = getDeviceVolumePercent() == 0f
        player.setMediaItem(MediaItem.fromUri(viewModel.adInfo.vast.mediaFile.orEmpty()))
        player.setPlaybackSpeed(viewModel.adInfo.vast.mediaFileSpeed)
        player.prepare()
    }

    fun getDeviceVolumePercent(): Float = oblatecAudioManager.getDeviceVolumePercent()

    fun setMinimRewardVolumeLevel() {
        oblatecAudioManager.raiseVolumeTo(MIN_REWARD_VOLUME_SHARE)
        isAudibilityCurrentlyEnforced = true
    }

    /** Starts or resumes the audio; false once the player is released. */
    fun resumePlayer(): Boolean {
        if (released) return false
        player.play()
        return true
    }

    fun pausePlayer() = player.pause()

    fun setMuted(muted: Boolean) {
        player.volume = if (muted) 0f else 1f
    }

    fun release() {
        if (released) return
        released = true
        player.release()
    }

    private companion object {
        const val MIN_REWARD_VOLUME_SHARE = 0.3
    }
}
