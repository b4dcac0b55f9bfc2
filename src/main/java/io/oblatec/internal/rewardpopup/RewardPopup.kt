/*
 * Builds and runs a small popup window over an ad view that offers the user a reward, shown either
 * as a banner or as an icon, with an optional skip button. buildView creates the draggable
 * content, the image and the skip button and wraps them in a PopupWindow. show then places that
 * window using the display's real size and the offsets. dismiss, suspendPopup and resumePopup
 * change its state afterwards. The shown and suspended flags, together with the SDK pause flow,
 * drive a pausable countdown that dismisses the popup with a timeout reason, while release stops
 * that countdown and cancels its coroutine scope.
 */
package io.oblatec.internal.rewardpopup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow

import androidx.core.view.ViewCompat

import io.oblatec.internal.audioplayer.PlayerErrorData
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.countdown.DensityUtils.densityPixelsToPixels
import io.oblatec.internal.countdown.DensityUtils.setPopUpWindowLayoutType
import io.oblatec.internal.countdown.PausableCountdown
import io.oblatec.internal.countdown.dpToPx
import io.oblatec.internal.countdown.positionByAdPosition
import io.oblatec.internal.network.ImageController
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.AdUnit.CloseReason
import io.oblatec.sdk.AdUnit.PopUpType.BannerPopUp
import io.oblatec.sdk.AdUnit.PopUpType.IconPopUp
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.R
import io.oblatec.sdk.internal.ad.AudioAd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal class RewardPopup(
  val imageController: ImageController,
  private val configManager: ConfigManager
) {

  /**
   * Function to subscribe rewarded offer is closed.
   */
  internal var dismissed: (reason: AdUnit.CloseReason) -> Unit = { _ -> }

  /**
   * Stays null until buildView runs, and every later use goes through safe calls, so show, dismiss
   * or suspendPopup do nothing to a window before then.
   */
  internal var popUp: PopupWindow? = null
  internal var skipBtn: View? = null
  private var popupView: DragPopupView? = null
  /**
   * The setter forwards the listener to the view, so a listener set after buildView still reaches
   * it; buildView copies whatever value is current at creation.
   */
  internal var dragListener: PopupDragListener? = null
    set(value) {
      field = value
      popupView?.dragListener = value
    }
  var onClose: () -> Unit = {}
  /**
   * -1 means no suspension has been recorded yet, and resumePopup only restores visibility when
   * this holds View.VISIBLE.
   */
  private var savedVisibility: Int = -1
  /**
   * Set by release and checked in the timeout callback, so a countdown that fires after release
   * does not dismiss the popup.
   */
  private var released = false

  /**
   * True from the end of show until dismiss; while false the countdown is paused.
   */
  internal val _isShowed = MutableStateFlow(false)
  internal val _isSuspended = MutableStateFlow(false)

  // The timeout only runs while the SDK is not paused, the popup is shown and not suspended.
  internal val countdownTimerIsPausedFlow = OblatecSDK.isPausedFlow
      .combine(_isShowed) { isPaused, isShowed -> isPaused || !isShowed }
      .combine(_isSuspended) { isPaused, isSuspended -> isPaused || isSuspended }
  /**
   * The SupervisorJob keeps one failing child from cancelling the whole scope, and the main
   * dispatcher is used because the children touch views.
   */
  private val scope = CoroutineScope(SupervisorJob().plus(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER))
  // Dismisses the popup once the configured timeout has elapsed.
  private val countdownTimer = PausableCountdown(
    totalMillis = configManager.globalConfig.rewardPopupTimeoutMs,
    isPausedFlow = countdownTimerIsPausedFlow,
    scope = scope
  ) {
    // Runs on the main dispatcher because dismiss changes the PopupWindow.
    scope.launch(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER) {
      if (released.not()) {
        dismiss(CloseReason.RewardedPopupTimeout)
      }
    }
  }

  /**
   * Must run before show, because show reads popUp and skipBtn, which this method creates.
   */
  fun buildView(adView: AdViewBase<*>, audioAd: AudioAd) {
    with(adView.context) {
      popupView = DragPopupView(this).apply {
        dragListener = this@RewardPopup.dragListener
        background = ColorDrawable(Color.TRANSPARENT)
        systemUiVisibility = adView.placementData.windowFlags
        visibility = View.VISIBLE
      }
      // Icon popups use the icon layout, and every other popup type uses the banner layout.
      val skipBtnId = if (adView.rewardedData.popupType == IconPopUp) R.layout.skip_reward_btn_icon
      else R.layout.skip_reward_btn_banner
      skipBtn = LayoutInflater.from(adView.context).inflate(skipBtnId, null, false).apply {
        visibility = View.GONE
      }.also {
        // A skip click reports UserCancel through dismiss first and then ends the ad view with an
        // error.
        it.setDebounceClickListener {
          dismiss(CloseReason.UserCancel)
          adView.finishWithError(PlayerErrorData(AdViewBase.USER_CLOSE))
        }
      }
      val image = ImageView(adView.context)

      var popupWidgetWidth: Int
      // These sizes come from the image's minimum size and are kept only when the popup type is
      // neither banner nor icon.
      popupWidgetWidth = densityPixelsToPixels(adView.densityPixelsToPixelScale, image.minimumWidth)
      var popupWidgetHeight = densityPixelsToPixels(adView.densityPixelsToPixelScale, image.minimumHeight)

      if (adView.rewardedData.popupType == BannerPopUp) {
        imageController.showImage(
          imageUrl = configManager.globalConfig.rewardEndlevelPopup,
          popupImage = image,
          stub = R.drawable.endlevel_popup,
          lifecycleOwner = audioAd.viewModel.lifecycleOwner,
          popupType = adView.rewardedData.popupType
        )
        // A banner is 320 by 50 dp, converted to pixels with the ad view's scale factor.
        popupWidgetWidth =
          densityPixelsToPixels(adView.densityPixelsToPixelScale, 320)
        popupWidgetHeight = densityPixelsToPixels(adView.densityPixelsToPixelScale, 50)

        // Resets the rewarded offsets, which getXPopupOffset and getYPopupOffset use whenever
        // isPositionSet is true.
        adView.rewardedData.xOffset = 0
        adView.rewardedData.yOffset = 0

      } else if (adView.rewardedData.popupType == IconPopUp) {
        imageController.showImage(
          imageUrl = configManager.globalConfig.rewardInlevelPopup,
          popupImage = image,
          stub = R.drawable.icon_popup_bckg,
          lifecycleOwner = audioAd.viewModel.lifecycleOwner,
          popupType = adView.rewardedData.popupType
        )
        popupWidgetWidth = densityPixelsToPixels(adView.densityPixelsToPixelScale, 120)
        popupWidgetHeight = densityPixelsToPixels(adView.densityPixelsToPixelScale, 120)
      }

      // Lets other code close the popup with the same VolumeChanged reason that an image tap
      // reports.
      onClose = {
        dismiss(CloseReason.VolumeChanged)
      }
      // Tapping the image raises the volume to the reward level and dismisses the popup. It
      // resumes the ad view only when the ad is not covered and resumePlayer returns true, and it
      // always makes the ad view visible.
      image.setDebounceClickListener {
        audioAd.setMinimRewardVolumeLevel()
        dismiss(CloseReason.VolumeChanged)

        if (!audioAd.isCoveredByView) {
          if (audioAd.resumePlayer()) {
            adView.resume()
          }
        }
        adView.visibility = View.VISIBLE
      }

      popupView?.addView(image)
      // In a banner the right-aligned skip button fills the popup's height, and in an icon it
      // wraps its content.
      val imageHeightParam =
        if (adView.rewardedData.popupType == BannerPopUp) ViewGroup.LayoutParams.MATCH_PARENT
        else ViewGroup.LayoutParams.WRAP_CONTENT
      val skipBtnLayoutParams = FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, imageHeightParam, Gravity.RIGHT)
      popupView?.addView(skipBtn, skipBtnLayoutParams)


      // Clipping to the screen stays on unless the app config allows the unsafe zone, and banners
      // are always clipped.
      val clipToScreen = !configManager.appConfig.allowUnsafeZone ||
              adView.rewardedData.popupType == BannerPopUp
      popUp = PopupWindow(popupView, popupWidgetWidth, popupWidgetHeight).apply {
          contentView?.systemUiVisibility = adView.placementData.windowFlags
          setPopUpWindowLayoutType(this, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
          isTouchable = true
          isClippingEnabled = clipToScreen
      }
    }
  }

  /**
   * The countdown is cancelled first. The dismissed callback runs only while the window is
   * showing, so repeated calls report once, and none is reported if buildView never ran.
   */
  fun dismiss(closeReason: CloseReason) {
    countdownTimer.cancel()
    if (isShowing() == true) {
      dismissed(closeReason)
    }
    _isShowed.value = false
    popUp?.dismiss()
  }

  /**
   * Returns null rather than false when no window has been built.
   */
  fun isShowing(): Boolean? = popUp?.isShowing

  /**
   * Cancelling the scope also stops any pending timeout launch, but release does not dismiss a
   * visible window.
   */
  fun release() {
    released = true
    countdownTimer.cancel()
    scope.cancel()
  }

  /**
   * Saves the visibility before hiding, so that resume restores it only if it was visible. update
   * applies the touchable change to the shown window, and setting the suspended flag pauses the
   * countdown.
   */
  fun suspendPopup() {
    savedVisibility = popUp?.contentView?.visibility ?: View.GONE
    popUp?.contentView?.visibility = View.GONE
    popUp?.isTouchable = false
    popUp?.update()
    _isSuspended.value = true
  }

  /**
   * The window is always made touchable again; if it was never suspended, savedVisibility stays at
   * -1 and visibility is left unchanged.
   */
  fun resumePopup() {
    if (savedVisibility == View.VISIBLE) {
      popUp?.contentView?.visibility = View.VISIBLE
    }
    popUp?.isTouchable = true
    popUp?.update()
    _isSuspended.value = false
  }

  fun show(
    isRewarded: Boolean,
    adView: AdViewBase<*>,
    rootView: View,
    adPosition: AdPosition
  ) {
    // Only non-rewarded popups offer the skip button.
    skipBtn?.visibility = if (isRewarded) View.GONE else View.VISIBLE

    // Falls back to the ad view's size when no window was built.
    val popupWidth = popUp?.width ?: adView.width
    val popupHeight = popUp?.height ?: adView.height

    val allowUnsafeZone = configManager.appConfig.allowUnsafeZone

    // Real metrics include the system bars; if the view has no display, the metrics stay at their
    // zero defaults.
    val metrics = DisplayMetrics().apply {
      @Suppress("DEPRECATION") rootView.display?.getRealMetrics(this)
    }

    val point = positionByAdPosition(
      metrics.widthPixels,
      metrics.heightPixels,
      popupWidth,
      popupHeight,
      adPosition,
      getXPopupOffset(adView, rootView.context),
      getYPopupOffset(adView, rootView.context),
      ViewCompat.getRootWindowInsets(rootView),
      allowUnsafeZone
    )

    popUp?.showAtLocation(rootView, Gravity.NO_GRAVITY, point.first.toInt(), point.second.toInt())
    // Marking the popup as shown lets the countdown run, provided the SDK is not paused and the
    // popup is not suspended.
    _isShowed.value = true
  }

  /**
   * Uses the rewarded offset when a position was set, otherwise the placement coordinate, and
   * converts the chosen dp value to pixels.
   */
  internal fun getXPopupOffset(adView: AdViewBase<*>, context: Context): Int {
    return (if(adView.rewardedData.isPositionSet) adView.rewardedData.xOffset
    else adView.placementData.x).dpToPx(context)
  }

  internal fun getYPopupOffset(adView: AdViewBase<*>, context: Context): Int {
    return (if(adView.rewardedData.isPositionSet) adView.rewardedData.yOffset
    else adView.placementData.y).dpToPx(context)
  }
}
