/*
 * Stores callbacks under random UUID keys and has the subclass start its system listener after
 * each one is stored, so an availability the system reports at once finds it.
 */
package io.oblatec.internal.network2

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal abstract class NetworkCallbackRegistry {
  var callbacks = ConcurrentHashMap<UUID, () -> Unit>()
    private set

  fun registerNetworkCallback(availabilityCallback: () -> Unit): UUID {
    val uuid = UUID.randomUUID()
    // Locked on the map so an insert cannot interleave with a subclass draining it.
    synchronized(callbacks) { callbacks.put(uuid, availabilityCallback) }

    startListenForSystemCallbacksIfInactive()
    return uuid
  }

  abstract fun startListenForSystemCallbacksIfInactive()

  abstract fun stopListenForSystemCallbacksIfInactive()
}
