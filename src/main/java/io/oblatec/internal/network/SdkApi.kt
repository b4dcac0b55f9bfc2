/*
 * The ad, config and tracking server's endpoints, as Retrofit calls them.
 */
package io.oblatec.internal.network

import com.google.gson.JsonObject
import io.oblatec.internal.events.SessionEvent
import io.oblatec.internal.tracking.TrackingParameters
import io.oblatec.sdk.internal.data.AppConfig
import io.oblatec.sdk.internal.data.BidRequestData
import io.oblatec.sdk.internal.data.GlobalConfig
import io.oblatec.sdk.internal.data.domain.PlacementId
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Each call suspends and returns Retrofit's Response, so an HTTP error status comes back as a
 * Response rather than an exception, and its error body can be read through
 * NetworkManager.converter. Where a call takes a retry count, it goes in the X-Retry-Count header,
 * so the server sees which attempt this is.
 */
internal interface SdkApi {
    /**
     * The path is relative, so Retrofit resolves it against the instance's base URL. Header values
     * that are not strings, such as the retry count and PlacementId, are sent as their toString
     * form.
     */
    @POST("v1/bid")
    suspend fun getBidRequest(
        @Body bidRequestData: BidRequestData,
        @Header("X-Request-Id") requestId: String,
        @Header("X-Retry-Count") retryAmount: Int,
        @Header("X-App-Key") appKey: String,
        @Header("X-Bundle-Id") bundleId: String,
        @Header("X-Placement-Id") placementId: PlacementId,
        @Header("X-Placement-Type") placementType: String
    ): Response<JsonObject>

    /**
     * Takes the same body and headers as getBidRequest, plus X-Ad-Type. Only the path and that one
     * header differ.
     */
    @POST("v1/display-bid")
    suspend fun getDisplayBidRequest(
        @Body bidRequestData: BidRequestData,
        @Header("X-Request-Id") requestId: String,
        @Header("X-Retry-Count") retryAmount: Int,
        @Header("X-Ad-Type") adType: String,
        @Header("X-App-Key") appKey: String,
        @Header("X-Bundle-Id") bundleId: String,
        @Header("X-Placement-Id") placementId: PlacementId,
        @Header("X-Placement-Type") placementType: String
    ): Response<JsonObject>

    /**
     * The config fetches send no body and carry only the retry count.
     */
    @GET("v1/app-config")
    suspend fun getAppConfig(@Header("X-Retry-Count") retryAmount: Int): Response<AppConfig>

    @GET("v1/global-config")
    suspend fun getGlobalConfig(@Header("X-Retry-Count") retryAmount: Int): Response<GlobalConfig>

    @POST
    suspend fun trackSessionEvent(
        @Url url: String?,
        @Body sessionEvent: SessionEvent,
        @Header("X-Retry-Count") eventRetryCount: Int
    ): Response<ResponseBody>

    /**
     * Unlike trackSessionEvent, the url cannot be null here. EventTrackingManager drops an event
     * whose URL is null or empty before it invokes the use case.
     */
    @POST
    suspend fun trackInternalEvent(
        @Url url: String,
        @Body parameters: TrackingParameters,
        @Header("X-Retry-Count") eventRetryCount: Int
    ): Response<ResponseBody>

    /**
     * A plain GET to the given URL, with no body and no retry header.
     */
    @GET
    suspend fun trackExternalEvent(@Url url: String): Response<ResponseBody>
}
