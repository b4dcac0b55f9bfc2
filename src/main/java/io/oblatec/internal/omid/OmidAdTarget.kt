/*
 * A view holder that an OMID session measures: it registers its ad view and its friendly
 * obstructions with the session.
 */
package io.oblatec.internal.omid

internal interface OmidAdTarget {
    fun registerAdView(omSdk: OmidAdSession)

    fun addFriendlyObstruction(omSdk: OmidAdSession)
}
