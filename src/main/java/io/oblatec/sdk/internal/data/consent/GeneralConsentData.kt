/*
 * Carries a consent flag, its payload string and a regulation type, all required and annotated
 * with SerializedName keys.
 */
package io.oblatec.sdk.internal.data.consent

import com.google.gson.annotations.SerializedName

data class GeneralConsentData(
    @field:SerializedName("gc")
    val generalConsent: Boolean,
    @field:SerializedName("gcp")
    val generalConsentPayload: String,
    @field:SerializedName("regulation_type")
    val regulationType: String
)
