package io.oblatec.internal.rewardpopup

import android.content.Context
import android.webkit.WebView

/** WebView base of the SDK's ad views. */
internal open class BaseWebView(context: Context) : WebView(context)

/** Runs click handlers, ignoring a repeated click within [minIntervalMillis] of the last one. */
internal class ClickDispatcher(private val minIntervalMillis: Long = 500L) {
    private var lastClick = 0L

    operator fun invoke(onClick: () -> Unit) {
        val now = android.os.SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < minIntervalMillis) return
        lastClick = now
        onClick()
    }
}

/** Sets a click listener that ignores a repeated click within half a second. */
internal fun android.view.View.setDebounceClickListener(onClick: () -> Unit) {
    val dispatcher = ClickDispatcher()
    setOnClickListener { dispatcher(onClick) }
}
