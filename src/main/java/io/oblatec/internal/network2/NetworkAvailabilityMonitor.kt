/*
 * Watches for a network with internet capability and, once one becomes available, runs each
 * pending registry callback once, empties the registry and stops listening. The listening flag,
 * guarded by this object's lock, keeps the system callback registered at most once, and it stays
 * set if unregistering throws.
 */
package io.oblatec.internal.network2

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.oblatec.internal.logging.AppLog

/** Allows subscribing to network availability changes. */
internal class NetworkAvailabilityMonitor(val connectivityManager: ConnectivityManager) : NetworkCallbackRegistry(){

  private var listening: Boolean = false
  private val networkCallback = RetryCallback()

  private inner class RetryCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      super.onAvailable(network)
      AppLog.debug("NetworkCallback: Network available. Retrying the request.")
      synchronized(callbacks) {
        // Copies and clears the map before invoking, so each callback runs once and later
        // registrations wait for the next availability event.
        callbacks.values.toList().also { callbacks.clear() }.forEach { it.invoke() }
      }
      stopListenForSystemCallbacksIfInactive()
    }
  }

  override fun startListenForSystemCallbacksIfInactive() {
    synchronized(this) {
      if (!listening) {
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
        listening = true
      }
    }
  }

  override fun stopListenForSystemCallbacksIfInactive() {
    synchronized(this) {
      if (listening) {
        try {
          connectivityManager.unregisterNetworkCallback(networkCallback)
          listening = false
        } catch (e: Exception) {
          AppLog.warn("Failed to unregister network callback: ${e.message}")
        }
      }
    }
  }
}
