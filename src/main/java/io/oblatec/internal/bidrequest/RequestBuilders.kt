/*
 * Top-level builders that map an SdkIdentifier, device metadata and several process-wide providers
 * onto the User, Request, Application and Device sections of a bid request. Besides copying their
 * arguments, the functions read UserIdStore, AppInfoProvider, SdkStatusProvider and
 * DeviceClock, so what they return depends on those providers at the moment of the call.
 * The builders do not depend on each other and need no call order; BidRequestDataProvider calls
 * all four while assembling one request.
 */
package io.oblatec.internal.bidrequest

import io.oblatec.internal.audioplayer.HeadphoneMonitor.HeadphoneStatus
import io.oblatec.internal.config.AppInfoProvider
import io.oblatec.internal.config.SdkStatusProvider
import io.oblatec.internal.config.UserIdStore
import io.oblatec.internal.countdown.DeviceClock
import io.oblatec.internal.device.DeviceMetadata
import io.oblatec.internal.userdata.SdkIdentifier
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.Application
import io.oblatec.sdk.internal.data.Device
import io.oblatec.sdk.internal.data.Request
import io.oblatec.sdk.internal.data.User

/**
 * The identifier fields are copied straight from the SdkIdentifier, and userIDs is whatever
 * UserIdStore.getAll returns when the user is built.
 */
internal fun buildUser(sdkIdentifier: SdkIdentifier): User =
    User(
        advertiserID = sdkIdentifier.advertiserIdentifier,
        oblatecAssignedUserID = sdkIdentifier.oblatecSDKIdentifier,
        publisherUserID = sdkIdentifier.publisherUserID,
        metaData = "",
        userIDs = UserIdStore.all,
    )

/**
 * The request type is sent as its value, not as the enum, and the retry count and delay are passed
 * through unchanged.
 */
internal fun buildRequest(sessionId: String, requestType: AdUnit.RequestType, retryAmount: Int, retryDelay: Long): Request = Request(
    sessionID = sessionId,
    type = requestType.value,
    retryAmount = retryAmount,
    retryDelay = retryDelay,
)

/**
 * The mediation fields default to null, and BidRequestDataProvider passes only sdkIdentifier, so
 * on that path they stay null; engine data and init status are read from their providers at call
 * time.
 */
internal fun buildApplication(
    sdkIdentifier: SdkIdentifier,
    mediationName: String? = null,
    mediationVersion: String? = null,
    adapterVersion: String? = null,
): Application =
    Application(
        engineVersion = AppInfoProvider.getEngineVersion(),
        engineName = AppInfoProvider.getEngineName(),
        appVersion = sdkIdentifier.appVersion,
        coreVersion = "1.5.2",
        mediationName = mediationName,
        mediationVersion = mediationVersion,
        adapterVersion = adapterVersion,
        sdkInitStatus = SdkStatusProvider.getStatus().value,
    )

/**
 * The screen size and pixel ratio default to null and BidRequestDataProvider omits them.
 * Connection uses the network type's enum name, battery level becomes a string, headphone status
 * is sent as its intValue, and device time is read when the device section is built.
 */
internal fun buildDevice(
    clientMetadata: DeviceMetadata,
    headphoneStatus: HeadphoneStatus,
    screenWidth: Int? = null,
    screenHeight: Int? = null,
    screenDpr: Float? = null,
): Device =
    Device(
        language = clientMetadata.currentLanguage,
        manufacturer = clientMetadata.deviceManufacturer,
        model = clientMetadata.deviceModel,
        systemVersion = clientMetadata.deviceOsVersion,
        connection = clientMetadata.activeNetworkType.name,
        carrier = clientMetadata.simOperatorName,
        inputInfo = clientMetadata.deviceInputInfo,
        outputInfo = clientMetadata.deviceOutputInfo,
        inputLanguages = clientMetadata.deviceInputLanguages,
        orientation = clientMetadata.orientationString,
        batteryLevel = clientMetadata.deviceBatteryLevel.toString(),
        batteryState = clientMetadata.deviceBatteryState,
        screenWidth = screenWidth,
        screenHeight = screenHeight,
        screenDpr = screenDpr,
        deviceTime = DeviceClock.getDeviceTime(),
        headphoneStatus = headphoneStatus.intValue,
    )
