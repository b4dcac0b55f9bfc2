package io.oblatec.sdk

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import io.oblatec.sdk.callbackData.AdData
import io.oblatec.sdk.common.SdkInitializationListener
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.displaybanner.listener.DisplayCloseReason
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import io.oblatec.sdk.displaybanner.listener.ShowFailReason
import io.oblatec.stubs.StubServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The stand-in server, started once per test JVM, with the SDK pointed at it and given an app key. */
object TestHost {
    val server: StubServer by lazy {
        StubServer.start(0, Path.of(System.getProperty("stubs.dir"))).also {
            System.setProperty("oblatec.serverAddress", it.baseUrl())
        }
    }

    fun activity(appKey: String = "test-app-key"): Activity {
        server
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("io.oblatec.sdk.APP_KEY", appKey) }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Runs the main looper (and waits for the SDK's IO threads) until [done] holds. */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** The first view of [type] in the tree under [root]. */
    fun <T : View> find(root: View, type: Class<T>): T {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) runCatching { return find(root.getChildAt(i), type) }
        throw NoSuchElementException(type.name)
    }

    /** A main-frame navigation to [url], as a WebView hands it to its client. */
    fun linkRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Records how the SDK's start went: "ok" or "failed <code>". */
    fun initResults() = CopyOnWriteArrayList<String>().also { results ->
        OblatecSDK.addOnInitializationListener(object : SdkInitializationListener {
            override fun onInitializationSucceed() { results += "ok" }
            override fun onInitializationFailed(errorCode: Int, errorMessage: String) { results += "failed $errorCode" }
        })
    }

    fun requests(part: String) = server.received.filter { part in it }

    /** While true, the device's audio output stands still, so a started ad keeps playing. */
    @Volatile
    var holdAudio = false

}

/** Records every DisplayListener callback as one line. */
class RecordingDisplayListener : DisplayListener {
    val events = CopyOnWriteArrayList<String>()
    override fun onLoad(placementID: String, adData: AdData) { events += "load $placementID" }
    override fun onLoadFailed(placementID: String, failReason: LoadFailReason) { events += "loadFailed $placementID $failReason" }
    override fun onShow(placementID: String) { events += "show $placementID" }
    override fun onShowFailed(placementID: String, failReason: ShowFailReason) { events += "showFailed $placementID $failReason" }
    override fun onClose(placementID: String, closeReason: DisplayCloseReason) { events += "close $placementID $closeReason" }
    override fun onClick(placementID: String) { events += "click $placementID" }
    override fun onImpression(placementID: String, data: ImpressionData) { events += "impression $placementID" }
}
