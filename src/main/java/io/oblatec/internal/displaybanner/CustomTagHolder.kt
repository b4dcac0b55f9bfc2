/*
 * Keeps one optional custom tag in an atomic reference. setCustomTag overwrites any earlier tag,
 * and clear resets the tag to null, so readers on any thread see the most recent write.
 */
package io.oblatec.internal.displaybanner

import java.util.concurrent.atomic.AtomicReference

/**
 * Interface for managing custom tag storage.
 *
 * Provides thread-safe storage and retrieval of a custom tag.
 * The tag is stored in an [AtomicReference] to ensure thread-safe access.
 */
interface CustomTagHolder {

    /**
     * The currently stored custom tag, or null if not set.
     */
    val customTag: String?

    /**
     * Updates the stored custom tag atomically.
     */
    fun setCustomTag(tag: String)

    /**
     * Clears the custom tag from storage.
     *
     * Sets the stored tag to null, effectively removing any previously set value.
     */
    fun clear()

    /**
     * Default implementation of [CustomTagHolder].
     *
     * Stores the custom tag in an [AtomicReference] for thread-safe access.
     */
    class DefaultCustomTagHolder : CustomTagHolder {

        // Starts as null, so customTag returns null until the first setCustomTag call and again
        // after clear.
        private val customTagRef = AtomicReference<String?>(null)

        override val customTag: String?
            get() = customTagRef.get()

        override fun setCustomTag(tag: String) {
            customTagRef.set(tag)
        }

        override fun clear() {
            customTagRef.set(null)
        }
    }
}
