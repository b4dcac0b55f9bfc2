package io.oblatec.sdk

import android.app.Activity
import io.oblatec.internal.audioplayer.AudioAdColorController
import io.oblatec.internal.config.UserColorValue
import io.oblatec.internal.logging.AppLog
import io.oblatec.sdk.internal.data.AudioAdPositionData
import io.oblatec.sdk.internal.data.domain.InternalPlacementType
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job

/**
 * One audio placement created by OblatecAdManager. It keeps the placement's settings (positions,
 * colours, listener, custom tag, activities allowed to auto-resume) and its playing state.
 */
class AdUnit(activity: Activity, internal val adRequestType: InternalPlacementType, val placementID: String) {

    enum class PlacementType { AudioBannerAd, AudioIconAd, RewardedAudioBannerAd, RewardedAudioIconAd, DisplayBannerAd }

    enum class ActionButtonPosition(val value: String) { TopLeft("top_left"), TopRight("top_right") }

    enum class ActionButtonType { Mute, Close }

    enum class PopUpType { BannerPopUp, IconPopUp }

    enum class RewardType(val value: String) { InLevel("in_level"), EndLevel("end_level") }

    enum class CloseReason {
        UserClose, UserCancel, AdRemovedByDev, AdExpired, AndroidActivityChanged, RewardedPopupTimeout, VolumeChanged, Other
    }

    enum class StateChangeReason { AppBackground, AdSuspendedByDev, AdResumedByDev, Other }

    enum class ErrorShowReason { NoAd, CurrentlyPlaying, NoInternetConnection, GeneralError }

    enum class RequestType(val value: String) { STANDARD("standard") }

    internal val activityRef = WeakReference(activity)
    internal val visualizationManager = AudioAdColorController()
    internal val positionData = AudioAdPositionData()
    internal var removeAdJob: Job? = null
        private set

    private var adListener: AdListener? = null
    private var customTag: String? = null
    private var whitelistedActivities: Set<Class<out Activity>> = emptySet()
    private var iconSize = 0
    private var popUpType = PopUpType.BannerPopUp
    private var playing = false
    private var suspended = false
    private var flaggedForDestruction = false
    private var released = false

    internal fun setAudioAdListener(listener: AdListener?) {
        adListener = listener
    }

    internal fun flagForDestruction() {
        flaggedForDestruction = true
    }

    internal fun isPlaying(): Boolean = playing && !suspended

    internal fun isStartedPlaying(): Boolean = playing

    /** No audio ad has been fetched for this unit, so none is available or cached. */
    internal fun isAdAvailable(): Boolean = false

    internal fun isAdCached(): Boolean = false

    internal fun isZeroVolumeAd(): Boolean = false

    internal fun showAd() {
        val reason = if (playing) ErrorShowReason.CurrentlyPlaying else ErrorShowReason.NoAd
        adListener?.onShowFailed(placementID, reason, null)
    }

    internal fun removeAd() {
        if (!playing) return
        playing = false
        suspended = false
        adListener?.onClose(placementID, CloseReason.AdRemovedByDev)
    }

    internal fun suspendAd() {
        if (!playing || suspended) return
        suspended = true
        adListener?.onPause(placementID, StateChangeReason.AdSuspendedByDev)
    }

    internal fun resumeAd() {
        if (!playing || !suspended) return
        suspended = false
        adListener?.onResume(placementID, StateChangeReason.AdResumedByDev)
    }

    internal fun release() {
        released = true
        playing = false
        activityRef.clear()
    }

    internal fun setWhitelistedActivities(activities: Set<Class<out Activity>>) {
        whitelistedActivities = activities
    }

    internal fun setCustomTag(tag: String?) {
        customTag = tag
    }

    internal fun setBannerPosition(position: AdPosition.BannerPosition) {
        positionData.bannerPosition = position
    }

    internal fun setIconPosition(iconPosition: AdPosition.IconPosition, xOffset: Int, yOffset: Int, draggable: Boolean) {
        positionData.iconPosition = iconPosition
        positionData.iconXOffset = xOffset
        positionData.iconYOffset = yOffset
        positionData.iconDraggable = draggable
        positionData.hasIconRectFractions = false
    }

    internal fun setIconRect(leftFrac: Float, bottomFrac: Float, rightFrac: Float, topFrac: Float, positionOrdinal: Int, draggable: Boolean) {
        positionData.iconRectLeftFrac = leftFrac
        positionData.iconRectBottomFrac = bottomFrac
        positionData.iconRectRightFrac = rightFrac
        positionData.iconRectTopFrac = topFrac
        positionData.iconRectPositionOrdinal = positionOrdinal
        positionData.iconDraggable = draggable
        positionData.hasIconRectFractions = true
    }

    internal fun setIconSize(size: Int) {
        iconSize = size
    }

    internal fun setIconActionButtonPosition(position: ActionButtonPosition) {
        positionData.iconActionButtonPosition = UserColorValue(position)
    }

    internal fun setRewardedPopupBannerPosition(position: AdPosition.BannerPosition) {
        positionData.rewardedBannerPopupPosition = position
    }

    internal fun setRewardedPopupIconPosition(position: AdPosition.IconPosition, xOffset: Int, yOffset: Int) {
        positionData.rewardedIconPopupPosition = position
        positionData.rewardedPopupXOffset = xOffset
        positionData.rewardedPopupYOffset = yOffset
    }

    internal fun setRewardedPopUpType(type: PopUpType) {
        popUpType = type
    }

    internal fun trackAdShowBlocked() {
        AppLog.d("Ad show blocked for $placementID")
    }

    internal fun trackRewardedOffer() {
        AppLog.d("Rewarded offer for $placementID")
    }
}
