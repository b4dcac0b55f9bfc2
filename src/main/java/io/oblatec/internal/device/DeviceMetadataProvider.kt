/*
 * Builds a DeviceMetadata snapshot as a use case that takes no parameter. execute reads the build
 * constants, then queries locale, network, SIM, audio devices, input languages, orientation,
 * battery and volume through helper functions, using the stored context and the injected
 * AudioManager. The results go into one DeviceMetadata wrapped in Ok. Any throwable raised
 * along the way yields Err instead, so no partly filled snapshot is returned.
 */
package io.oblatec.internal.device

import android.content.Context
import android.media.AudioManager
import android.os.Build

import io.oblatec.internal.countdown.getActiveNetworkType
import io.oblatec.internal.countdown.getAudioDeviceTypes
import io.oblatec.internal.countdown.getDeviceBatteryLevel
import io.oblatec.internal.countdown.getDeviceBatteryState
import io.oblatec.internal.countdown.getDeviceInputLanguages
import io.oblatec.internal.countdown.getDeviceLocale
import io.oblatec.internal.countdown.getDeviceVolumePercent
import io.oblatec.internal.countdown.getOrientationString
import io.oblatec.internal.countdown.getSimOperatorName
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Ok
import io.oblatec.internal.usecase.ResultNoParamUseCase

import kotlinx.coroutines.Dispatchers

internal class DeviceMetadataProvider(
    context: Context,
    private val audioManager: AudioManager,
) : ResultNoParamUseCase<DeviceMetadata>(dispatcher = Dispatchers.IO) {
    /**
     * Keeps only the application context, so an Activity passed in is not retained by this
     * provider.
     */
    private val context: Context = context.applicationContext

    override suspend fun execute(): Result<DeviceMetadata, Throwable> =
        try {
            // The Elvis fallbacks turn a null build field into an empty string, which keeps the
            // non-null String fields of DeviceMetadata satisfied.
            val manufacturer = Build.MANUFACTURER ?: ""
            val model = Build.MODEL ?: ""
            val osVersion = Build.VERSION.RELEASE ?: ""
            // Gives a language tag such as "en-US" for an English, United States locale.
            val currentLanguage = context.getDeviceLocale().toLanguageTag()
            val activeNetworkType = context.getActiveNetworkType()
            val simOperatorName = context.getSimOperatorName()

            val deviceInputInfo = audioManager.getAudioDeviceTypes(AudioManager.GET_DEVICES_INPUTS)

            val deviceOutputInfo = audioManager.getAudioDeviceTypes(AudioManager.GET_DEVICES_OUTPUTS)
            // Sorting fixes the order, so snapshots with the same languages compare equal in
            // whatever order the helper returns them.
            val deviceInputLanguages = context.getDeviceInputLanguages().sorted()
            val orientationString = context.getOrientationString()
            val deviceBatteryLevel = context.getDeviceBatteryLevel()
            val deviceBatteryState = context.getDeviceBatteryState()
            val deviceVolumeLevel = audioManager.getDeviceVolumePercent()

            Ok(
                DeviceMetadata(
                    deviceManufacturer = manufacturer,
                    deviceModel = model,
                    deviceOsVersion = osVersion,
                    currentLanguage = currentLanguage,
                    activeNetworkType = activeNetworkType,
                    simOperatorName = simOperatorName,
                    deviceInputInfo = deviceInputInfo,
                    deviceOutputInfo = deviceOutputInfo,
                    deviceInputLanguages = deviceInputLanguages,
                    orientationString = orientationString,
                    deviceBatteryLevel = deviceBatteryLevel,
                    deviceBatteryState = deviceBatteryState,
                    deviceVolumeLevel = deviceVolumeLevel,
                )
            )
        } catch (e: Throwable) {
            // Wraps the caught throwable itself, and the caller decides how to report it.
            Err(e)
        }
}
