/*
 * Builds a small fixed "AD" label: bold white 6 dp text centered on a black, partly transparent
 * rectangle whose 2 dp corner radius is converted to pixels with the device density scale.
 */
package io.oblatec.internal.admark

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import io.oblatec.internal.countdown.DensityUtils
import io.oblatec.internal.rewardpopup.AdViewBase

internal class AdMarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    /**
     * Lazy, but it is first read by the corner radius step in init, so it is resolved during
     * construction anyway.
     */
    private val densityPixelsToPixelScale by lazy { DensityUtils.getDeviceDensityPixelScale(context) }

    init {
        val cornerRadiusInPx =
            DensityUtils.densityPixelsToPixels(densityPixelsToPixelScale, 2).toFloat()

        // Only the left-hand corners are rounded
        val backgroundDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.BLACK)
            alpha = AdViewBase.defaults.AD_MARK_TRANSPARENCY
            // Radii come as x,y pairs in top-left, top-right, bottom-right, bottom-left order, so
            // the first and last pairs round the left side.
            cornerRadii = floatArrayOf(
                cornerRadiusInPx, cornerRadiusInPx,
                0f, 0f,
                0f, 0f,
                cornerRadiusInPx, cornerRadiusInPx
            )
        }

        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6f)
        text = "AD"
        setTypeface(null, Typeface.BOLD)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        background = backgroundDrawable
        paint.isFakeBoldText = true
        letterSpacing = 0.05f
    }

    companion object
}
