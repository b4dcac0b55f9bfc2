/*
 * Holds the OMID session of one display banner unit between its show and its removal.
 */
package io.oblatec.internal.omsdk

import io.oblatec.internal.logging.SdkLogger
import io.oblatec.internal.omid.OmidAdSession
import io.oblatec.internal.omid.OmidAdSessionFactory
import java.util.concurrent.atomic.AtomicReference

internal interface OmSdkStorage {
    /** Creates a session, stores it in place of the previous one and returns it. */
    fun createAndStore(): OmidAdSession?

    fun get(): OmidAdSession?

    /** Stops the stored session, if any, and forgets it. */
    fun stopAndClear()

    class Default(
        private val factory: OmidAdSessionFactory,
        private val logger: SdkLogger,
    ) : OmSdkStorage {
        private val session = AtomicReference<OmidAdSession?>(null)

        override fun createAndStore(): OmidAdSession? =
            try {
                factory.create().also { session.getAndSet(it)?.stopSession() }
            } catch (e: Exception) {
                logger.e(e, "Unable to create the OMID session")
                null
            }

        override fun get(): OmidAdSession? = session.get()

        override fun stopAndClear() {
            session.getAndSet(null)?.stopSession()
        }
    }
}
