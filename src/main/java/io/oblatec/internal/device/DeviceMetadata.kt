/*
 * Holds one snapshot of device facts as an immutable value: hardware, OS version, locale, network,
 * audio devices, input languages, orientation, battery and volume. As a data class, two snapshots
 * are equal only when every field matches, including the order of list entries.
 */
package io.oblatec.internal.device

import io.oblatec.sdk.internal.util.OblatecSDKNetworkType

internal data class DeviceMetadata(
    val deviceManufacturer: String,
    val deviceModel: String,
    val deviceOsVersion: String,
    val currentLanguage: String,
    val activeNetworkType: OblatecSDKNetworkType,
    val simOperatorName: String?,
    val deviceInputInfo: List<String>,
    val deviceOutputInfo: List<String>,
    val deviceInputLanguages: List<String>,
    val orientationString: String,
    val deviceBatteryLevel: Int,
    val deviceBatteryState: String,
    val deviceVolumeLevel: Float,
) {
    /**
     * Replaces the generated text with a string labelled "ClientMetadata" that lists all thirteen
     * fields in declaration order.
     */
    override fun toString(): String =
        "ClientMetadata(deviceManufacturer=$deviceManufacturer, deviceModel=$deviceModel" +
            ", deviceOsVersion=$deviceOsVersion, currentLanguage=$currentLanguage" +
            ", activeNetworkType=$activeNetworkType, simOperatorName=$simOperatorName" +
            ", deviceInputInfo=$deviceInputInfo, deviceOutputInfo=$deviceOutputInfo" +
            ", deviceInputLanguages=$deviceInputLanguages, orientationString=$orientationString" +
            ", deviceBatteryLevel=$deviceBatteryLevel, deviceBatteryState=$deviceBatteryState" +
            ", deviceVolumeLevel=$deviceVolumeLevel)"
}
