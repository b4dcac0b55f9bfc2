package io.oblatec.internal.tracking2

/***
 * Data class to represent HTML ad content
 *
 * @property data data with ad content
 * */
data class HtmlAdContent(
    override val data: String,
) : Ad
