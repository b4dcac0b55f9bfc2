package io.oblatec.sdk

import android.media.AudioTrack
import org.junit.rules.ExternalResource
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** The device's audio output, whose playback stands still while TestHost.holdAudio is set. */
@Implements(AudioTrack::class)
class HeldAudioTrack : ShadowAudioTrack() {
    @Implementation
    override fun getPlaybackHeadPosition(): Int = if (TestHost.holdAudio) 0 else super.getPlaybackHeadPosition()
}

/** Holds the audio output from the start of each test until its end or until the test lets it go. */
class HeldAudio : ExternalResource() {
    override fun before() {
        TestHost.holdAudio = true
    }

    override fun after() {
        TestHost.holdAudio = false
    }
}
