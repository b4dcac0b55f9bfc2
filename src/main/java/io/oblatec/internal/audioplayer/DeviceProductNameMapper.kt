/*
 * Exposes AudioDeviceInfo.productName as a function value for callers expecting an
 * (AudioDeviceInfo) -> CharSequence.
 */
package io.oblatec.internal.audioplayer

import android.media.AudioDeviceInfo

/**
 * Maps the [AudioDeviceInfo] to its product name.
 */
internal object DeviceProductNameMapper : (AudioDeviceInfo) -> CharSequence {
    override fun invoke(audioDeviceInfo: AudioDeviceInfo): CharSequence {
        return audioDeviceInfo.productName
    }
}
