/*
 * The kind of network the device is on, as the bid request reports it.
 */
package io.oblatec.sdk.internal.util

enum class OblatecSDKNetworkType { UNKNOWN, ETHERNET, WIFI, GG, GGG, GGGG, GGGGG, MOBILE }
