/*
 * A setting that either came from the server's config or was set by the app; a value set by the
 * app is not replaced by config values.
 */
package io.oblatec.internal.config

sealed class ConfigValue<out T> {
    abstract val value: T?

    abstract fun isSetByUser(): Boolean
}

data class ConfigColorValue<out T>(override val value: T?) : ConfigValue<T>() {
    override fun isSetByUser(): Boolean = false
}

data class UserColorValue<out T>(override val value: T?) : ConfigValue<T>() {
    override fun isSetByUser(): Boolean = true
}
