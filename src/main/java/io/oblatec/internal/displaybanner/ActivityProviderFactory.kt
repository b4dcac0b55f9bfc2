/*
 * Gives each display banner unit its own ActivityProvider.
 */
package io.oblatec.internal.displaybanner

internal interface ActivityProviderFactory {
    fun create(): ActivityProvider

    class Default : ActivityProviderFactory {
        override fun create(): ActivityProvider = ActivityProvider.WeakActivityProvider()
    }
}
