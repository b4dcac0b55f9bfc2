/*
 * Shows a popup image: the bundled stub at once, then the image from the URL when it arrives
 * while the popup's lifecycle is still alive.
 */
package io.oblatec.internal.network

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.oblatec.internal.logging.AppLog
import io.oblatec.sdk.AdUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal class ImageController(private val client: OkHttpClient, private val scope: CoroutineScope) {

    fun showImage(
        imageUrl: String?,
        popupImage: ImageView,
        stub: Int,
        lifecycleOwner: LifecycleOwner,
        popupType: AdUnit.PopUpType
    ) {
        // The stub is set before the URL check, so a null or empty URL still leaves the stub on
        // screen and starts no download.
        popupImage.setImageResource(stub)
        if (imageUrl.isNullOrEmpty()) return
        scope.launch {
            val bitmap = try {
                withContext(Dispatchers.IO) {
                    // use closes the response; a missing body, or bytes BitmapFactory cannot
                    // decode, gives a null bitmap and the stub stays.
                    client.newCall(Request.Builder().url(imageUrl).build()).execute().use { response ->
                        response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                    }
                }
            } catch (e: Exception) {
                // Any exception, from a malformed URL in Request.Builder or from the call itself,
                // is logged with the popup type and treated as no bitmap.
                AppLog.w("$popupType popup image not loaded from $imageUrl: ${e.message}")
                null
            }
            // The bitmap replaces the stub only while the owner's lifecycle is not DESTROYED, so
            // an image arriving after the popup is gone is dropped.
            if (bitmap != null && lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                popupImage.setImageBitmap(bitmap)
            }
        }
    }
}
