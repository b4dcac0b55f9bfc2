/*
 * Reads device and app facts from Android system services through Context extension functions:
 * network type, app version, battery, keyboard languages, locale, orientation and SIM operator.
 * The functions share no state and can be called in any order. Most return a fixed fallback, such
 * as UNKNOWN, "undefined", "unknown", an empty array or null, instead of throwing when a service,
 * permission or value is missing.
 */
package io.oblatec.internal.countdown

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import io.oblatec.internal.logging.AppLog
import io.oblatec.sdk.internal.util.OblatecSDKNetworkType
import java.util.Locale

@SuppressLint("MissingPermission")
internal fun Context.getActiveNetworkType(): OblatecSDKNetworkType {
    // This check runs first so that no ConnectivityManager query happens without
    // ACCESS_NETWORK_STATE; a missing permission gives UNKNOWN.
    if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_NETWORK_STATE)) {
        return OblatecSDKNetworkType.UNKNOWN
    }

    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return OblatecSDKNetworkType.UNKNOWN

    val activeNetwork = cm.activeNetworkInfo
    // If there is no connected active network, the result is UNKNOWN before any transport is
    // inspected.
    if (activeNetwork == null || !activeNetwork.isConnected) {
        return OblatecSDKNetworkType.UNKNOWN
    }

    // Ethernet takes priority over Wi-Fi and cellular, and every known network is scanned rather
    // than only the active one, so a wired link anywhere yields ETHERNET.
    for (network in cm.allNetworks) {
        val caps = cm.getNetworkCapabilities(network)
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return OblatecSDKNetworkType.ETHERNET
        }
    }

    val wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
    if (wifi != null && wifi.isConnected) {
        return OblatecSDKNetworkType.WIFI
    }

    val cell = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
    if (cell != null && cell.isConnected) {
        // Subtype codes are grouped into GG, GGG, GGGG and GGGGG; a code in none of the lists,
        // such as 0, falls back to MOBILE.
        return when (cell.subtype) {
            1, 2, 4, 7, 11 -> OblatecSDKNetworkType.GG
            3, 5, 6, 8, 9, 10, 12, 14 -> OblatecSDKNetworkType.GGG
            13, 15 -> OblatecSDKNetworkType.GGGG
            20 -> OblatecSDKNetworkType.GGGGG
            else -> OblatecSDKNetworkType.MOBILE
        }
    }

    return OblatecSDKNetworkType.UNKNOWN
}

internal fun Context.getAppVersion(): String {
    try {
        // On API 33 and later this uses the PackageInfoFlags overload and the long version code,
        // while older releases use the int versionCode; for example, the result could be
        // "1.4.2_57".
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            "${packageInfo.versionName}_${packageInfo.longVersionCode}"
        } else {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            "${packageInfo.versionName}_${packageInfo.versionCode}"
        }
    } catch (e: Exception) {
        // Any lookup failure is logged at info level and then falls through to "undefined".
        AppLog.i("Error to get app version info. Returning \"undefined\"")
    }
    return "undefined"
}


internal fun Context.getDeviceBatteryLevel(): Int {
    val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    // This reads the charge percentage property directly, with no fallback.
    return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
}


@Suppress("DEPRECATION")
internal fun Context.getDeviceBatteryState(): String = try {
    // Passing a null receiver returns the last sticky battery broadcast without registering
    // anything; a null intent or a missing status (-1) gives "unknown".
    registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { intent ->
        when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "notcharging"
            BatteryManager.BATTERY_STATUS_FULL -> "charged"
            else -> "unknown"
        }
    } ?: "unknown"
} catch (e: Throwable) {
    "unknown"
}

@Suppress("DEPRECATION", "UNCHECKED_CAST")
internal fun Context.getDeviceInputLanguages(): Array<String> {
    return try {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val langs = mutableListOf<String>()

        // Get all enabled input methods
        val enabledInputMethods = imm.enabledInputMethodList

        for (inputMethod in enabledInputMethods) {
            // Get subtypes (language options) for each input method
            val subtypes: List<InputMethodSubtype> = imm.getEnabledInputMethodSubtypeList(inputMethod, true)

            for (subtype in subtypes) {
                if (subtype.mode == "keyboard") { // Only keyboard languages
                    // Only the primary language is kept, so "en-US" becomes "en_US" and then "en".
                    val lang = subtype.languageTag.replace('-', '_').substringBefore('_')
                    langs.add(lang)
                }
            }
        }
        // Tags are trimmed, blanks are dropped and duplicates are removed in first-seen order, so
        // two English keyboards give a single "en".
        langs.map {
            it.trim()
        }.filter {
            it.isNotBlank()
        }.distinct().toTypedArray()
    } catch (e: Throwable) {
        // Any failure discards the partial list and yields an empty array.
        emptyArray()
    }
}

internal fun Context.getDeviceLocale(): Locale =
    resources.configuration.locales[0]!!

/**
 * Any orientation other than portrait or landscape maps to "u".
 */
internal fun Context.getOrientationString(): String = when (resources.configuration.orientation) {
    Configuration.ORIENTATION_PORTRAIT -> "p"
    Configuration.ORIENTATION_LANDSCAPE -> "l"
    else -> "u"
}

internal fun Context.getSimOperatorName(): String? {
    val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
    return try {
        // The operator name is read only when the SIM is ready; in every other case, including a
        // SecurityException, the result is null.
        if (tm.simState == TelephonyManager.SIM_STATE_READY) {
            tm.simOperatorName
        } else {
            null
        }
    } catch (e: SecurityException) {
        null
    }
}
