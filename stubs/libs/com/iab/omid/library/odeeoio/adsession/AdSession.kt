/*
 * Stand-in for the Open Measurement SDK session classes (not served by any registry): the called
 * classes and members only. A session keeps its registered view, obstructions and state, and its
 * events may only be sent while it is started, as in the real library.
 */
package com.iab.omid.library.odeeoio.adsession

import android.view.View
import java.net.URL

enum class CreativeType { NATIVE_DISPLAY }

enum class ImpressionType { BEGIN_TO_RENDER }

enum class Owner { NATIVE, NONE }

enum class FriendlyObstructionPurpose { CLOSE_AD, OTHER }

class Partner private constructor(val name: String, val version: String) {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String): Partner {
            require(name.isNotBlank() && version.isNotBlank()) { "Partner name and version are required" }
            return Partner(name, version)
        }
    }
}

class VerificationScriptResource private constructor(
    val vendorKey: String?,
    val resourceUrl: URL,
    val verificationParameters: String?,
) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL) =
            VerificationScriptResource(null, resourceUrl, null)

        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String?, resourceUrl: URL, verificationParameters: String?) =
            VerificationScriptResource(requireNotNull(vendorKey) { "Vendor key is required" }, resourceUrl, verificationParameters)
    }
}

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType,
    val impressionType: ImpressionType,
    val impressionOwner: Owner,
    val mediaEventsOwner: Owner,
) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(
            creativeType: CreativeType,
            impressionType: ImpressionType,
            impressionOwner: Owner,
            mediaEventsOwner: Owner,
            isolateVerificationScripts: Boolean,
        ): AdSessionConfiguration {
            require(impressionOwner != Owner.NONE) { "Impression owner is required" }
            return AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner)
        }
    }
}

class AdSessionContext private constructor(
    val partner: Partner,
    val omidJsScriptContent: String,
    val verificationScriptResources: List<VerificationScriptResource>,
) {
    companion object {
        @JvmStatic
        fun createNativeAdSessionContext(
            partner: Partner,
            omidJsScriptContent: String,
            verificationScriptResources: List<VerificationScriptResource>,
            contentUrl: String?,
            customReferenceData: String?,
        ): AdSessionContext {
            require(omidJsScriptContent.isNotEmpty()) { "OM SDK JS script content is required" }
            return AdSessionContext(partner, omidJsScriptContent, verificationScriptResources)
        }
    }
}

class AdSession private constructor(
    val configuration: AdSessionConfiguration,
    val context: AdSessionContext,
) {
    var adView: View? = null
        private set
    val friendlyObstructions = mutableListOf<View>()
    var isStarted = false
        private set
    var isFinished = false
        private set
    internal var events: AdEvents? = null

    fun registerAdView(view: View) {
        check(!isFinished) { "AdSession is finished" }
        adView = view
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String?) {
        check(!isFinished) { "AdSession is finished" }
        if (view !in friendlyObstructions) friendlyObstructions.add(view)
    }

    fun start() {
        check(!isFinished) { "AdSession is finished" }
        isStarted = true
    }

    fun finish() {
        isFinished = true
        adView = null
        friendlyObstructions.clear()
    }

    companion object {
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext): AdSession {
            check(com.iab.omid.library.odeeoio.Omid.isActive()) { "Method called before OM SDK activation" }
            return AdSession(configuration, context)
        }
    }
}

class AdEvents private constructor(private val session: AdSession) {
    var loadedSent = false
        private set
    var impressionSent = false
        private set

    fun loaded() {
        checkStarted()
        check(!loadedSent) { "Loaded event can only be sent once" }
        loadedSent = true
    }

    fun impressionOccurred() {
        checkStarted()
        if (!impressionSent) impressionSent = true
    }

    private fun checkStarted() {
        check(session.isStarted && !session.isFinished) { "AdSession is not started" }
    }

    companion object {
        @JvmStatic
        fun createAdEvents(session: AdSession): AdEvents {
            check(session.events == null) { "AdEvents already exists for AdSession" }
            return AdEvents(session).also { session.events = it }
        }
    }
}
