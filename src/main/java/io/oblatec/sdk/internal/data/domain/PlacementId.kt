/*
 * The id of a placement, as the app gives it.
 */
package io.oblatec.sdk.internal.data.domain

data class PlacementId(val value: String) {
    /** The header value that Retrofit sends for the placement. */
    override fun toString(): String = value
}
