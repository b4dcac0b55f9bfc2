package io.oblatec.internal.banner2

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient

/** Load, error and click signals that BannerWebViewClient passes to its banner view. */
internal interface BannerListener {
    fun onLoaded()
    fun onAdClicked(url: String)
    fun onError(errorCode: Int, description: String, failingUrl: String)
    fun onClick()
}

/** Maps WebViewClient error codes to the banner's AdError codes. */
internal class ErrorConfig {
    fun webViewToAdError(errorCode: Int): AdError = when (errorCode) {
        WebViewClient.ERROR_HOST_LOOKUP -> AdError.UnknownHost()
        WebViewClient.ERROR_TIMEOUT -> AdError.Timeout()
        WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_IO -> AdError.NetworkNotAvailable()
        else -> AdError.Unknown()
    }
}

/** Configures a banner WebView before its first load. */
internal interface WebViewSettings {
    fun configure(webView: WebView)

    class Default : WebViewSettings {
        @SuppressLint("SetJavaScriptEnabled")
        override fun configure(webView: WebView) {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.setBackgroundColor(0)
        }
    }
}
