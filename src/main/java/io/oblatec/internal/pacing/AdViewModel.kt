/*
 * What a shown audio ad's parts share: the ad from the bid response, the lifecycle its popup
 * images follow, and the reward timing from the global config.
 */
package io.oblatec.internal.pacing

import androidx.lifecycle.LifecycleOwner
import io.oblatec.internal.config.ConfigManager
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.AdInfo

internal class AdViewModel(
    val adInfo: AdInfo,
    val lifecycleOwner: LifecycleOwner,
    private val configManager: ConfigManager,
) {
    fun getTimeToRewardInSeconds(rewardType: AdUnit.RewardType): Int = configManager.getRewardLevelTimeMS(rewardType) / 1000
}
