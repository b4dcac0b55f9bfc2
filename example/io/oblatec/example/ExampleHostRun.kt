package io.oblatec.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

/**
 * Runs ExampleActivity under Robolectric, the host here, for 20 seconds against the server at the
 * system property oblatec.serverAddress. Robolectric's WebView renders nothing, so this host tells
 * the banner's WebView client when a page has finished loading and taps the banner's link once,
 * as a device's WebView and its user would.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("io.oblatec.sdk.APP_KEY", "example-app-key") }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        var finished: Any? = null
        var finishedAt = 0L
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
            val webView = webViewIn(activity.window.decorView) ?: continue
            val page = shadowOf(webView).lastLoadDataWithBaseURL
            if (page != null && page !== finished) {
                finished = page
                finishedAt = System.currentTimeMillis()
                webView.webViewClient.onPageFinished(webView, "about:blank")
            } else if (page != null && finishedAt > 0 && System.currentTimeMillis() - finishedAt > 500) {
                finishedAt = 0
                Regex("href=\"([^\"]+)\"").find(page.data)?.let { webView.webViewClient.shouldOverrideUrlLoading(webView, tap(it.groupValues[1])) }
            }
            activity.showAudioWhenReady()
        }
    }

    /** The user's tap on a link in the banner, as the WebView hands it to its client. */
    private fun tap(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }
}
