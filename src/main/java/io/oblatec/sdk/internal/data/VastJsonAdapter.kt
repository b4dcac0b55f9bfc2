/*
 * Builds a VastJson from a Gson JSON object, reading each field under its snake_case key through
 * typed helpers. Every helper first calls getElement, then falls back to the matching field of a
 * default-constructed VastJson when the member is absent, null or of the wrong kind. Numeric
 * fields accept numbers or numeric strings, and string fields accept strings or numbers. List
 * fields hand each element to the Gson context and drop failures.
 */
package io.oblatec.sdk.internal.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

class VastJsonAdapter : JsonDeserializer<VastJson> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): VastJson {
        // Anything other than an object, such as an array, a primitive or a null element, yields a
        // plain VastJson with every field at its default.
        if (json == null || !json.isJsonObject) return VastJson()
        val obj = json.asJsonObject
        // Serves only as a source of fallbacks, so a missing or malformed key keeps whatever the
        // no-argument constructor gives.
        val defaults = VastJson()
        return VastJson(
            payload = getString(obj, "payload", defaults.payload),
            cpm = getDouble(obj, "cpm", defaults.cpm),
            adm = getString(obj, "adm", defaults.adm),
            mediaFile = getString(obj, "media_file", defaults.mediaFile),
            companionHtmlResource = getString(
                obj,
                "companion_html_resource",
                defaults.companionHtmlResource
            ),
            companionStaticResource = getString(
                obj,
                "companion_static_resource",
                defaults.companionStaticResource
            ),
            impressionTracking = getList(
                obj,
                "impression_tracking",
                TrackingEvent::class.java,
                context,
                defaults.impressionTracking
            ),
            clickTracking = getList(
                obj,
                "click_tracking",
                TrackingEvent::class.java,
                context,
                defaults.clickTracking
            ),
            trackingEvents = getList(
                obj,
                "tracking_events",
                TrackingEvent::class.java,
                context,
                defaults.trackingEvents
            ),
            adVerifications = getList(
                obj,
                "ad_verifications",
                AdVerification::class.java,
                context,
                defaults.adVerifications
            ),
            clickThrough = getString(obj, "click_through", defaults.clickThrough),
            rewardGrantedCallbackUrl = getNullableString(
                obj,
                "reward_granted_callback_url",
                defaults.rewardGrantedCallbackUrl
            ),
            rewardRejectedCallbackUrl = getNullableString(
                obj,
                "reward_rejected_callback_url",
                defaults.rewardRejectedCallbackUrl
            ),
            mediaFileSpeed = getFloat(obj, "media_file_speed", defaults.mediaFileSpeed)
        )
    }

    // Missing members and JSON nulls are both treated as absent.
    private fun getElement(obj: JsonObject, key: String): JsonElement? {
        val el = obj.get(key)
        return if (el == null || el.isJsonNull) null else el
    }

    private fun getDouble(obj: JsonObject, key: String, default: Double): Double {
        val el = getElement(obj, key) ?: return default
        return when {
            // For example, cpm given as 1.5 or as "1.5" yields 1.5, while "abc", true, an object
            // or an array falls back to the default.
            el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asDouble
            el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asString.toDoubleOrNull()
                ?: default

            else -> default
        }
    }

    private fun getFloat(obj: JsonObject, key: String, default: Float): Float {
        val el = getElement(obj, key) ?: return default
        return when {
            // Gson narrows numbers to Float, a string such as "1.25" parses to 1.25f, and an
            // unparsable string returns the default.
            el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asFloat
            el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asString.toFloatOrNull()
                ?: default

            else -> default
        }
    }

    private fun getString(obj: JsonObject, key: String, default: String?): String? {
        val el = getElement(obj, key) ?: return default
        return when {
            el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asString
            // A number is turned into text with toString, so a numeric value still yields a
            // string; booleans, objects and arrays give the default.
            el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asNumber.toString()
            else -> default
        } ?: default
    }

    /**
     * Applies the same rules as getString, so an absent or JSON-null key returns the given
     * default, which is null only if that default is null.
     */
    private fun getNullableString(obj: JsonObject, key: String, default: String?): String? {
        val el = getElement(obj, key) ?: return default
        return when {
            el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asString
            el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asNumber.toString()
            else -> default
        } ?: default
    }

    // Elements that fail to deserialize are skipped.
    private fun <T> getList(
        obj: JsonObject,
        key: String,
        elementType: Class<T>,
        context: JsonDeserializationContext,
        default: List<T>
    ): List<T> {
        val el = getElement(obj, key) ?: return default
        // An object or primitive under a list key is rejected as a whole, while an empty array
        // yields an empty list rather than the default.
        if (!el.isJsonArray) return default
        return el.asJsonArray.mapNotNull { element ->
            try {
                // Each element goes through the Gson context, so adapters registered for
                // TrackingEvent or AdVerification apply, and mapNotNull also drops null results.
                context.deserialize<T>(element, elementType)
            } catch (_: Exception) {
                null
            }
        }
    }
}
