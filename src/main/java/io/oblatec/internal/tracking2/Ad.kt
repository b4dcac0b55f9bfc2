/*
 * Content of an ad that a banner view renders.
 */
package io.oblatec.internal.tracking2

interface Ad {
    val data: String
}
