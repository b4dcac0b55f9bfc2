/*
 * Whether the app is in front of the user or in the background.
 */
package io.oblatec.internal.lifecycle

enum class ApplicationState { FOREGROUND, BACKGROUND }
