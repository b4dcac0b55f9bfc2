/*
 * The user's consent as the app stored it under the IAB keys in its default preferences; null
 * when no consent string has been stored.
 */
package io.oblatec.internal.userdata

import android.content.Context
import io.oblatec.sdk.internal.data.consent.GeneralConsentData

internal class ConsentDataManager(context: Context) {
    private val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun getGeneralConsentData(): GeneralConsentData? {
        val consentString = preferences.getString("IABTCF_TCString", null) ?: return null
        val gdprApplies = preferences.getInt("IABTCF_gdprApplies", 0) == 1
        return GeneralConsentData(gdprApplies, consentString, if (gdprApplies) "gdpr" else "none")
    }
}
