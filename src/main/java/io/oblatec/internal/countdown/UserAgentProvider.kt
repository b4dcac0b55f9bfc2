/*
 * Returns the http.agent system property, or if it is unset, a Dalvik-style agent string built
 * from release, model and build ID.
 */
package io.oblatec.internal.countdown

import android.os.Build

object UserAgentProvider {

    fun getUserAgentString(): String {
        return System.getProperty("http.agent") ?: String.format(
            "Dalvik/2.1.0 (Linux; U; Android %s; %s Build/%s)",
            Build.VERSION.RELEASE,
            Build.MODEL,
            Build.ID
        )
    }
}
