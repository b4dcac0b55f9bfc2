package io.oblatec.internal.displaybanner

/** Supplies the device time that stamps outgoing tracking events. */
internal fun interface DeviceTimeProvider {
    fun getDeviceTime(): Long
}
