/*
 * Usable as a plain (Int?) -> Unit callback; isAudioFocused logs true only for AUDIOFOCUS_GAIN, so
 * null and every other code log false.
 */
package io.oblatec.internal.audioplayer

import android.media.AudioManager
import io.oblatec.internal.logging.AppLog

/**
 * Logs focus change to [AppLog].
 */
internal object AudioFocusLogger : (Int?) -> Unit {
    override fun invoke(focusChange: Int?) {
        AppLog.debug(
            "handleAudioFocusChange focusChange: $focusChange " +
                "isAudioFocused: ${focusChange == AudioManager.AUDIOFOCUS_GAIN}",
        )
    }
}
