/*
 * Declares a one-method connectivity check, plus an implementation that asks DensityUtils on every
 * call and reports false when its context is null.
 */
package io.oblatec.internal.network

import android.content.Context
import io.oblatec.internal.countdown.DensityUtils

/** Network connectivity check (fresh on every [isConnected] call). */
fun interface ConnectivityChecker {
  fun isConnected(): Boolean

  class ContextConnectivityChecker(private val context: Context?) : ConnectivityChecker {
    override fun isConnected(): Boolean = context?.let { DensityUtils.isNetworkConnected(it) } ?: false
  }
}
