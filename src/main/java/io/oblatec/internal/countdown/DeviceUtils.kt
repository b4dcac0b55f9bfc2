/*
 * Device helpers the SDK reads: connectivity, screen density, clock, audio devices and volume,
 * permissions, stream text, view coverage and the mapping of synthetic network failures.
 */
package io.oblatec.internal.countdown

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.PopupWindow
import io.oblatec.internal.network.NetworkErrorInterceptor
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import retrofit2.Response

internal object DensityUtils {
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun getDeviceDensityPixelScale(context: Context): Float = context.resources.displayMetrics.density

    fun densityPixelsToPixels(densityPixelScale: Float, densityPixels: Int): Int =
        (densityPixels * densityPixelScale).roundToInt()

    fun setPopUpWindowLayoutType(popupWindow: PopupWindow, layoutType: Int) {
        popupWindow.windowLayoutType = layoutType
    }
}

internal object DeviceClock {
    fun getDeviceTime(): Long = System.currentTimeMillis()
}

internal object PermissionUtils {
    fun isPermissionGranted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

internal object StreamReader {
    fun getResponse(inputStream: InputStream): String = inputStream.bufferedReader().use { it.readText() }
}

internal object ViewCoverageCalculator {
    /** The share, 0 to 100, of the view's visible area that the other view covers. */
    fun getCoveragePercentage(view: View, coveringView: View): Float {
        val viewRect = Rect()
        val coveringRect = Rect()
        if (!coveringView.isShown || !view.getGlobalVisibleRect(viewRect) || !coveringView.getGlobalVisibleRect(coveringRect)) return 0f
        val width = min(viewRect.right, coveringRect.right) - max(viewRect.left, coveringRect.left)
        val height = min(viewRect.bottom, coveringRect.bottom) - max(viewRect.top, coveringRect.top)
        if (width <= 0 || height <= 0) return 0f
        return width * height * 100f / (viewRect.width() * viewRect.height())
    }
}

/** The device types, by name, of the audio inputs or outputs that the flag picks. */
internal fun AudioManager.getAudioDeviceTypes(flag: Int): List<String> =
    getDevices(flag).map { it.type.toString() }

/** The music stream's volume as a percentage of its maximum. */
internal fun AudioManager.getDeviceVolumePercent(): Float {
    val maxVolume = getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    if (maxVolume == 0) return 0f
    return getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / maxVolume
}

/** The deepest cause of the throwable, stopping where a cause chain loops. */
internal fun rootCauseSafe(throwable: Throwable): Throwable {
    val seen = HashSet<Throwable>()
    var current = throwable
    while (seen.add(current)) {
        current = current.cause ?: return current
    }
    return current
}

/**
 * A synthetic 900 or 901 response made by NetworkErrorInterceptor becomes an Err holding an
 * IOException with the cause that it names; any other result stays as it is.
 */
internal fun <T> Result<Response<T>, Throwable>.transformNetworkErrors(): Result<Response<T>, Throwable> {
    if (this !is Ok) return this
    val code = value.code()
    if (code != NetworkErrorInterceptor.CODE_UNEXPECTED_ERROR && code != NetworkErrorInterceptor.CODE_TRANSPORT_ERROR) return this
    val cause = value.headers()[NetworkErrorInterceptor.HEADER_CAUSE_CLASS].orEmpty()
    val message = value.headers()[NetworkErrorInterceptor.HEADER_CAUSE_MESSAGE].orEmpty()
    return Err(IOException("$cause: $message"))
}
