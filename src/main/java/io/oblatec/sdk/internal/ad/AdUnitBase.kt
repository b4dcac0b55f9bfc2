package io.oblatec.sdk.internal.ad

/** Base of the audio ad units that draw a visualization. */
internal abstract class AdUnitBase<V> {
    abstract fun setVisualizationColor(main: Int?, secondaryFrom: Int?, secondaryTo: Int?)
}
