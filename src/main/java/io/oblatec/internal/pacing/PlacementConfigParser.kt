/*
 * Turns HTTP response headers into a PlacementConfig. The config header is Base64-decoded and
 * parsed as JSON with Gson, then the derived millisecond frequency and the transaction id are
 * filled in. Any exception thrown along the way is returned as Err rather than thrown to the
 * caller.
 */
package io.oblatec.internal.pacing

import android.util.Base64
import com.google.gson.Gson
import io.oblatec.internal.result.Err
import io.oblatec.internal.result.Ok
import io.oblatec.internal.result.Result
import io.oblatec.sdk.internal.data.PlacementConfig
import okhttp3.Headers

internal interface PlacementConfigParser {

  fun parse(headers: Headers): Result<PlacementConfig?, Exception>

  class HeaderPlacementConfigParser : PlacementConfigParser {
    override fun parse(headers: Headers): Result<PlacementConfig?, Exception> {
      return try {
        val encodedPlacementConfig = headers["X-OBLATEC-PLACEMENT-CONFIG"]
        val transactionId = headers["X-OBLATEC-TRANSACTION-ID"]
        // The header carries URL-safe Base64; map it back to the standard alphabet before decoding.
        val decodedPlacementConfig =
          String(Base64.decode(encodedPlacementConfig?.replace('-', '+')?.replace('_', '/'), Base64.DEFAULT))
        val placementConfig = Gson().fromJson(decodedPlacementConfig, PlacementConfig::class.java)
        // The frequency is multiplied by 1000 into the millis field, so 30 gives 30000; the 1000L
        // literal keeps the product in Long.
        placementConfig.placementAdFrequencyMillis = placementConfig.placementAdFrequency * 1000L
        // A missing transaction id header becomes an empty string rather than null.
        placementConfig.transactionId = transactionId ?: ""
        Ok(placementConfig)
      } catch (e: Exception) {
        Err(e)
      }
    }
  }
}
