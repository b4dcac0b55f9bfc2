/*
 * Keeps at most one user id per partner, in insertion order, with every read and write serialized
 * on one private lock.
 */
package io.oblatec.internal.config

import io.oblatec.sdk.internal.data.ExtendedUserId

internal object UserIdStore {
    private val lock = Any()
    private val userIds = LinkedHashMap<String, ExtendedUserId>()

    fun add(partner: String, id: String) {
        synchronized(lock) {
            // Remove first so a re-added partner moves to the end of the insertion order
            userIds.remove(partner)
            userIds[partner] = ExtendedUserId(partner, id)
        }
    }
    fun clear() {
        synchronized(lock) {
            userIds.clear()
        }
    }

    /**
     * The values are copied inside the lock, so callers get a list that later add, remove or clear
     * calls cannot change.
     */
    val all: List<ExtendedUserId>
        get() = synchronized(lock) { userIds.values.toList() }

    val size: Int
        get() = synchronized(lock) { userIds.size }

    fun remove(partner: String) {
        synchronized(lock) {
            userIds.remove(partner)
        }
    }
}
