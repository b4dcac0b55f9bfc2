/*
 * Returns the device's productName unchanged as a function value, applying no formatting.
 */
package io.oblatec.internal.audioplayer

import android.media.AudioDeviceInfo

internal object DeviceProductNameFormatter: (AudioDeviceInfo) -> CharSequence {
    override fun invoke(audioDeviceInfo: AudioDeviceInfo): CharSequence {
        return audioDeviceInfo.productName
    }
}
