/*
 * What OblatecAdManager asks of a display banner unit.
 */
package io.oblatec.internal.displaybanner

import android.app.Activity
import android.view.View
import io.oblatec.internal.mediation.MediationAdapterInfo
import io.oblatec.internal.state.DisplayBannerAdUnitState
import io.oblatec.sdk.displaybanner.listener.DisplayListener

internal interface BannerAdUnit {
    fun loadAd()
    fun showAd()
    fun removeAd()
    fun destroyAd()
    fun isAdCached(): Boolean
    /**
     * Two separate queries, one for a cached ad and one for an available ad, so callers can ask
     * each on its own.
     */
    fun isAdAvailable(): Boolean
    /**
     * Accepts null as well as a listener.
     */
    fun setListener(listener: DisplayListener?)
    fun createDisplayBannerView(): View
    fun getExistingDisplayBannerView(): View
    fun getActivity(): Activity?
    fun triggerMultipleLoadAdCallsDuringHoldError()
    fun getState(): DisplayBannerAdUnitState
    fun setAdapterInformation(info: MediationAdapterInfo)
    fun setCustomTag(tag: String)
}
