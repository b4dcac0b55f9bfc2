package io.oblatec.internal.rewardpopup

import android.annotation.SuppressLint
import android.view.View

/** Lists the root views of the app's windows through the platform's window manager registry. */
@SuppressLint("PrivateApi")
internal object ViewHierarchyInspector {
    private val globalClass by lazy { Class.forName("android.view.WindowManagerGlobal") }
    private val global by lazy { globalClass.getMethod("getInstance").invoke(null) }

    fun getRootViewNames(): Array<String> {
        @Suppress("UNCHECKED_CAST")
        return globalClass.getMethod("getViewRootNames").invoke(global) as Array<String>
    }

    fun getRootView(name: String): View =
        globalClass.getMethod("getRootView", String::class.java).invoke(global, name) as View
}
