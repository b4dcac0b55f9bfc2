/*
 * Describes the mediation name and version, the adapter version and an optional floor price that
 * stays null unless given.
 */
package io.oblatec.internal.mediation

internal data class MediationAdapterInfo(
    val mediationName: String,
    val mediationVersion: String,
    val adapterVersion: String,
    val floorPrice: String? = null
) {
    override fun toString(): String =
        "AdapterInformation(mediationName=$mediationName, mediationVersion=$mediationVersion" +
            ", adapterVersion=$adapterVersion, floorPrice=$floorPrice)"
}
