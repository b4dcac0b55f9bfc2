/*
 * The body of a bid request: who asks (user, application, device, geo, volume, regulations), for
 * which placement, and in which session.
 */
package io.oblatec.sdk.internal.data

/**
 * Gathers every part of the request into one object. A test builds it from an empty JSON object
 * with Gson, which leaves even its non-null fields unset.
 */
data class BidRequestData(
    val user: User,
    val request: Request,
    val application: Application,
    val placement: Placement,
    val device: Device,
    val geo: Geo,
    val volume: Volume,
    val regulations: Regulations,
    val customAttributes: Map<String, String>,
)

data class User(
    val advertiserID: String?,
    val oblatecAssignedUserID: String?,
    val publisherUserID: String?,
    val metaData: String,
    val userIDs: List<ExtendedUserId>,
)

data class ExtendedUserId(val partner: String, val id: String)

/**
 * The retry count and retry delay travel in the body along with the session id and the request
 * type.
 */
data class Request(val sessionID: String, val type: String, val retryAmount: Int, val retryDelay: Long)

data class Application(
    val engineVersion: String,
    val engineName: String,
    val appVersion: String?,
    val coreVersion: String,
    val mediationName: String?,
    val mediationVersion: String?,
    val adapterVersion: String?,
    val sdkInitStatus: String,
)

/**
 * floorPrice defaults to null when no floor is given.
 */
data class Placement(val placementID: Int, val customTag: String, val floorPrice: String? = null)

/**
 * headphoneStatus is an Int here, while OblatecAudioManager reports a
 * HeadphoneMonitor.HeadphoneStatus. The three screen fields may be null.
 */
data class Device(
    val language: String,
    val manufacturer: String,
    val model: String,
    val systemVersion: String,
    val connection: String,
    val carrier: String?,
    val inputInfo: List<String>,
    val outputInfo: List<String>,
    val inputLanguages: List<String>,
    val orientation: String,
    val batteryLevel: String,
    val batteryState: String,
    val screenWidth: Int?,
    val screenHeight: Int?,
    val screenDpr: Float?,
    val deviceTime: Long,
    val headphoneStatus: Int,
)

data class Geo(val country: String, val latitude: Double, val longitude: Double)

data class Regulations(val generalConsentData: String)
