/*
 * Opens app resources through a Context. It turns any exception into null so callers can treat an
 * unavailable resource as absent instead of handling errors.
 */
package io.oblatec.internal.omid

import android.content.Context
import android.content.res.Resources

import java.io.InputStream

internal interface ResourceProvider {
    fun getResources(): Resources?
    fun openRawResource(resourceId: Int): InputStream?

    class ContextResourceProvider(val context: Context) : ResourceProvider {
        override fun getResources(): Resources? {
            return try {
                context.getResources()
            } catch (ignored: Exception) {
                null
            }
        }

        override fun openRawResource(resourceId: Int): InputStream? {
            return try {
                // getResources already returns null on failure. This try also catches errors such
                // as a resource ID that is not found.
                getResources()?.openRawResource(resourceId)
            } catch (ignored: Exception) {
                null
            }
        }
    }
}
