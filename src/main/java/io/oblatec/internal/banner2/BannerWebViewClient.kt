/*
 * Turns WebView navigation callbacks into load, error and click signals for one BannerListener.
 * The pageLoaded and errorReported flags let only the first finished page and the first main-frame
 * error through. setListener or resetState clears both flags, so one of them must run before each
 * new load for that load to report again.
 */
package io.oblatec.internal.banner2

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class BannerWebViewClient : WebViewClient() {

    private var listener: BannerListener? = null

    private var pageLoaded = false
    private var errorReported = false

    fun setListener(listener: BannerListener?) {
        this.listener = listener
        pageLoaded = false
        errorReported = false
    }

    @Synchronized
    override fun onPageFinished(webView: WebView, url: String?) {
        // onPageFinished can fire more than once, so only the first call after a reset reaches
        // onLoaded.
        if (!pageLoaded) {
            pageLoaded = true
            listener?.onLoaded()
        }
    }

    fun resetState() {
        pageLoaded = false
        errorReported = false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        val isHttpLink = url.startsWith("http://") || url.startsWith("https://")

        // Returning true stops the WebView from opening http or https links and passes the URL to
        // onAdClicked. Other schemes, such as about:blank, return false and load normally.
        if (isHttpLink) {
            listener?.onAdClicked(url)
            return true
        }

        return false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Sub-resource failures and any error after the first are ignored.
        if (request?.isForMainFrame != true || error == null || errorReported) return

        errorReported = true

        val errorCode = error.errorCode
        val errorDescription = error.description?.toString() ?: "Unknown error"
        // A fixed marker string is passed here, not the request URL.
        val failingUrl = "modern_api_error"

        listener?.onError(errorCode, errorDescription, failingUrl)
    }

    /**
     * This older overload reports nothing, so only the request-based overload above reaches the
     * listener.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) = Unit
}
