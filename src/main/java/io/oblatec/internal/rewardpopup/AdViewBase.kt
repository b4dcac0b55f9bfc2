package io.oblatec.internal.rewardpopup

import android.content.Context
import android.widget.FrameLayout

/** Base of the audio ad views; holds the look shared by the views built on it. */
internal abstract class AdViewBase<T>(context: Context) : FrameLayout(context) {
    @Suppress("ClassName")
    object defaults {
        /** Alpha (0-255) of the "AD" mark's background. */
        const val AD_MARK_TRANSPARENCY = 153
    }
}
