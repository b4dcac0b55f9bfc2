/*
 * The audio placement types, each with the value that the bid request sends in its header.
 */
package io.oblatec.sdk.internal.data.domain

enum class InternalPlacementType(val headerValue: String) {
    AudioBannerAd("audio_banner"),
    RewardedAudioBannerAd("rewarded_audio_banner"),
    AudioIconAd("audio_icon"),
    RewardedAudioIconAd("rewarded_audio_icon");

    val isIconAd: Boolean get() = this == AudioIconAd || this == RewardedAudioIconAd
    val isRewardedAd: Boolean get() = this == RewardedAudioBannerAd || this == RewardedAudioIconAd
}
