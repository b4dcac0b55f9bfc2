/*
 * Carries a consent flag, its payload string and a regulation type, all required and annotated
 * with JsonFieldName keys.
 */
package io.oblatec.sdk.internal.data.consent

import com.google.gson.annotations.SerializedName as JsonFieldName

data class GeneralConsentData(
    @field:JsonFieldName("gc")
    val generalConsent: Boolean,
    @field:JsonFieldName("gcp")
    val generalConsentPayload: String,
    @field:JsonFieldName("regulation_type")
    val regulationType: String
)
