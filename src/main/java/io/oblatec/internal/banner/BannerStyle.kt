/*
 * Gives banners a fixed layout and size: ConfigBannerStyle makes the view fill its FrameLayout
 * parent, centered, and reports a 320 by 50 dp banner with a 14 dp ad mark and a 3 dp ad mark
 * margin.
 */
package io.oblatec.internal.banner

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.oblatec.internal.config.ConfigManager

internal interface BannerStyle {

    fun applyParams(view: View)

    val TTL: Int
    val bannerWidthDp: Int
    val bannerHeightDp: Int
    val adMarkSizeDp: Int
    val adMarkMarginDp: Int

    class ConfigBannerStyle(
        private val configManager: ConfigManager
    ) : BannerStyle {

        override fun applyParams(view: View) {
            // Overwrites whatever layout params the view already had, and any params set on the
            // view later replace these.
            view.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        }

        /**
         * Read from the global config on each access, so it follows config updates instead of a
         * value fixed when the style is built.
         */
        override val TTL: Int
            get() = configManager.globalConfig.displayCachedIntervalMs

        override val bannerWidthDp: Int
            get() = 320

        override val bannerHeightDp: Int
            get() = 50

        override val adMarkSizeDp: Int
            get() = 14

        override val adMarkMarginDp: Int
            get() = 3

        companion object
    }
}
