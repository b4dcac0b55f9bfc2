/*
 * Translates internal placement types one-to-one into the public AdUnit placement types of the
 * same name.
 */
package io.oblatec.internal.countdown

import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.domain.InternalPlacementType

internal object PlacementTypeMapper {
    fun map(placementType: InternalPlacementType): AdUnit.PlacementType {
        // The when has no else branch, so adding an InternalPlacementType value stops this
        // compiling until it is mapped.
        return when (placementType) {
            InternalPlacementType.AudioBannerAd -> AdUnit.PlacementType.AudioBannerAd
            InternalPlacementType.RewardedAudioBannerAd -> AdUnit.PlacementType.RewardedAudioBannerAd
            InternalPlacementType.AudioIconAd -> AdUnit.PlacementType.AudioIconAd
            InternalPlacementType.RewardedAudioIconAd -> AdUnit.PlacementType.RewardedAudioIconAd
        }
    }
}
