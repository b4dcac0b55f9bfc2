/*
 * Opens a URL through an ACTION_VIEW intent started from the given Activity; empty URLs are
 * ignored and ActivityNotFoundException is swallowed.
 */
package io.oblatec.internal.displaybanner

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.safedk.android.utils.Logger

internal interface UrlLauncher {

    fun launchUrl(activity: Activity, url: String)

    class DefaultUrlLauncher : UrlLauncher {
        override fun launchUrl(activity: Activity, url: String) {
            if (url.isNotEmpty()) {
                try {
                    var uri = Uri.parse(url)
                    val requiresNewTask = uri.scheme != null &&
                        uri.scheme != "http" &&
                        uri.scheme != "https"

                    if (uri.scheme.isNullOrEmpty()) {
                        uri = Uri.parse("http://$url")
                    }

                    val intent = Intent(Intent.ACTION_VIEW, uri)

                    // Only http, https and scheme-less URLs get the NEW_TASK and CLEAR_TASK flags;
                    // other schemes launch with no flags.
                    if (!requiresNewTask) {
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }

                    startActivitySafely(activity, intent)
                } catch (ignored: ActivityNotFoundException) {
                }
            }
        }

        companion object {
            @JvmStatic
            fun startActivitySafely(activity: Activity, intent: Intent?) {
                // The log line is written before the null check, so it appears even when no
                // activity is started.
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
                if (intent == null) return
                activity.startActivity(intent)
            }
        }
    }
}
