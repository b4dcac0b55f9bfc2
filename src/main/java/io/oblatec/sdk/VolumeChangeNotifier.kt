/*
 * The SDK-wide holder for device volume changes that the start parameters carry; nothing in the
 * SDK subscribes to it yet.
 */
package io.oblatec.sdk

import android.media.AudioManager

internal class VolumeChangeNotifier(val audioManager: AudioManager)
