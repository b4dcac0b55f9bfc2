/*
 * Supplies the measurement script text read from a raw app resource and keeps it in memory after a
 * successful read. A read failure returns an empty string rather than throwing, which
 * createAdSession passes on to the session context.
 */
package io.oblatec.internal.omid

import io.oblatec.internal.countdown.StreamReader
import io.oblatec.internal.logging.Logger
import io.oblatec.sdk.R

import java.util.concurrent.atomic.AtomicReference

internal interface OmidJsProvider {
    fun getOmidJs(): String

    class DefaultOmidJsProvider(
        private val resourceProvider: ResourceProvider,
        private val logger: Logger,
    ) : OmidJsProvider {

        private val omidJsCache = AtomicReference<String?>()

        /**
         * An empty cached value fails takeIf, so a failed load is retried on every call instead of
         * being served from the cache.
         */
        override fun getOmidJs(): String = omidJsCache.get()?.takeIf { it.isNotEmpty() } ?: loadOmidJs().also { omidJsCache.set(it) }

        private fun loadOmidJs(): String {
            // A missing resource or stream yields an empty string, just like a read error.
            val inputStream = resourceProvider.openRawResource(R.raw.omsdk) ?: return ""
            return try {
                StreamReader.getResponse(inputStream)
            } catch (e: Exception) {
                logger.debug(e, "Unable to load OMID JS from resources")
                ""
            }
        }
    }
}
