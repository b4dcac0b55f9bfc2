/*
 * Builds a new DefaultOmidAdSession for each create call, so every ad gets its own session state.
 * The logger, dispatcher and provider instances, including any script cache inside the JS
 * provider, are shared across all sessions it creates.
 */
package io.oblatec.internal.omid

import io.oblatec.internal.countdown.DispatcherProvider
import io.oblatec.internal.logging.Logger

internal interface OmidAdSessionFactory {
    fun create(): OmidAdSession

    class DefaultOmidAdSessionFactory(
        private val logger: Logger,
        private val dispatcherProvider: DispatcherProvider,
        private val resourceProvider: ResourceProvider,
        private val omidJsProvider: OmidJsProvider,
        private val verificationResourceProvider: VerificationResourceProvider,
    ) : OmidAdSessionFactory {

        /**
         * The partner and the atomic references are left at their defaults, so each returned
         * session starts empty.
         */
        override fun create(): OmidAdSession = OmidAdSession.DefaultOmidAdSession(
            logger = logger,
            resourceProvider = resourceProvider,
            omidJsProvider = omidJsProvider,
            verificationResourceProvider = verificationResourceProvider,
            dispatcherProvider = dispatcherProvider,
        )
    }
}
