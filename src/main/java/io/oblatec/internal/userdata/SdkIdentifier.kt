/*
 * The identifiers that bid requests carry: the SDK's own id for this install, kept in the app's
 * preferences, and the app's version. No advertising id service is reached, so that id stays null.
 */
package io.oblatec.internal.userdata

import android.content.Context
import io.oblatec.internal.countdown.getAppVersion
import java.util.UUID

internal class SdkIdentifier(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    val advertiserIdentifier: String? = null

    val oblatecSDKIdentifier: String =
        preferences.getString(KEY_SDK_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_SDK_ID, it).apply()
        }

    @Volatile
    var publisherUserID: String? = null

    val appVersion: String = context.getAppVersion()

    private companion object {
        const val PREFERENCES = "io.oblatec.sdk"
        const val KEY_SDK_ID = "sdk_identifier"
    }
}
