/*
 * Turns ad verification entries into the script resources the measurement session loads. Each
 * entry is converted on its own. An entry whose URI is malformed, or that the library rejects, is
 * logged and dropped, so the rest still load. An empty input gives an empty list.
 */
package io.oblatec.internal.omid

import com.iab.omid.library.odeeoio.adsession.VerificationScriptResource

import io.oblatec.internal.logging.Logger
import io.oblatec.sdk.internal.data.AdVerification

import java.net.URL

internal interface VerificationResourceProvider {
    fun prepareVerificationResources(verifications: List<AdVerification>): List<VerificationScriptResource>

    class DefaultVerificationResourceProvider(
        private val logger: Logger,
    ) : VerificationResourceProvider {

        // mapNotNull drops failed entries. For three verifications with one bad URI, the result
        // has two resources in the original order.
        override fun prepareVerificationResources(verifications: List<AdVerification>): List<VerificationScriptResource> =
            verifications.mapNotNull { toVerificationScriptResource(it) }

        private fun toVerificationScriptResource(adVerification: AdVerification): VerificationScriptResource? {
            return try {
                val partner = adVerification.vendor
                // The URL constructor throws on a malformed or scheme-less URI, which the catch
                // below logs before returning null.
                val url = URL(adVerification.javascriptResource.uri)
                val verificationParameters = adVerification.verificationParameters
                // For both null and empty parameters, the resource is built from the URL alone and
                // the vendor is ignored. Only non-empty parameters pass the vendor on as the
                // partner key.
                if (verificationParameters.isNullOrEmpty()) {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
                } else {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        partner,
                        url,
                        verificationParameters,
                    )
                }
            } catch (exception: Exception) {
                logger.debug(exception, "Unable to create VerificationScriptResource")
                null
            }
        }
    }
}
