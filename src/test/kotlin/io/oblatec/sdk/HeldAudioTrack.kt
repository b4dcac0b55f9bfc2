package io.oblatec.sdk

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** The device's audio output, whose playback stands still while TestHost.holdAudio is set. */
@Implements(AudioTrack::class)
class HeldAudioTrack : ShadowAudioTrack() {
    @Implementation
    override fun getPlaybackHeadPosition(): Int = if (TestHost.holdAudio) 0 else super.getPlaybackHeadPosition()
}
