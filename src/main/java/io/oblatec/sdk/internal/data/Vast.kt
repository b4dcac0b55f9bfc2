/*
 * The ad in a bid response: the VAST/JSON answer that VastJsonAdapter reads, its tracking events
 * and verifications, and the AdInfo that the ad units use.
 */
package io.oblatec.sdk.internal.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import okhttp3.Headers

data class VastJson(
    val payload: String? = null,
    val cpm: Double = 0.0,
    val adm: String? = null,
    val mediaFile: String? = null,
    val companionHtmlResource: String? = null,
    val companionStaticResource: String? = null,
    val impressionTracking: List<TrackingEvent> = emptyList(),
    val clickTracking: List<TrackingEvent> = emptyList(),
    val trackingEvents: List<TrackingEvent> = emptyList(),
    val adVerifications: List<AdVerification> = emptyList(),
    val clickThrough: String? = null,
    val rewardGrantedCallbackUrl: String? = null,
    val rewardRejectedCallbackUrl: String? = null,
    val mediaFileSpeed: Float = 1f,
)

/** One tracking URL of the ad and the event that calls it ("start", "firstQuartile", ...). */
data class TrackingEvent(
    @SerializedName("event") val event: String? = null,
    @SerializedName("url") val url: String? = null,
)

data class AdVerification(
    @SerializedName("vendor") val vendor: String? = null,
    @SerializedName("javascript_resource") val javascriptResource: JavascriptResource = JavascriptResource(),
    @SerializedName("verification_parameters") val verificationParameters: String? = null,
) {
    data class JavascriptResource(@SerializedName("uri") val uri: String? = null)
}

/** A bid response: its headers and its JSON body, read as VAST/JSON. */
class BidResponse(val headers: Headers, json: JsonObject) {
    val vast: VastJson =
        GsonBuilder().registerTypeAdapter(VastJson::class.java, VastJsonAdapter()).create()
            .fromJson(json, VastJson::class.java)
}

/** The ad that a response gave, as the ad units read it. */
class AdInfo(val vast: VastJson) {
    val trackingEventPayload: String get() = vast.payload.orEmpty()
    val adm: String get() = vast.adm.orEmpty()
    val pricing: Double get() = vast.cpm
    val verifications: List<AdVerification> get() = vast.adVerifications
    val rewardGrantedCallbackUrl: String? get() = vast.rewardGrantedCallbackUrl
    val rewardRejectedCallbackUrl: String? get() = vast.rewardRejectedCallbackUrl
}
