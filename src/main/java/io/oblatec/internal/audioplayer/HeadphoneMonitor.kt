/*
 * Whether headphones are plugged in, as the bid request reports it.
 */
package io.oblatec.internal.audioplayer

internal object HeadphoneMonitor {
    enum class HeadphoneStatus(val intValue: Int) { DISCONNECTED(0), CONNECTED(1) }
}
