package io.oblatec.sdk

/** Where an audio ad's visual piece sits on screen. */
sealed interface AdPosition {
    enum class BannerPosition : AdPosition { TopCenter, BottomCenter }

    enum class IconPosition : AdPosition {
        TopLeft, TopCenter, TopRight, CenterLeft, Centered, CenterRight, BottomLeft, BottomCenter, BottomRight
    }
}
