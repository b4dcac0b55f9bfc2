/*
 * Process-wide providers that the bid request reads: the host engine, the SDK's start status,
 * custom attributes and the placement configs received with the bid responses.
 */
package io.oblatec.internal.config

import io.oblatec.internal.initialization.SdkInitState
import io.oblatec.sdk.internal.data.PlacementConfig
import io.oblatec.sdk.internal.data.domain.PlacementId
import java.util.concurrent.ConcurrentHashMap

internal object AppInfoProvider {
    fun getEngineName(): String = "Native"

    fun getEngineVersion(): String = android.os.Build.VERSION.RELEASE ?: ""
}

internal object SdkStatusProvider {
    enum class Status(val value: String) { NotInitialized("not_initialized"), Initialized("initialized") }

    fun getStatus(): Status = if (SdkInitState.isInitialized()) Status.Initialized else Status.NotInitialized
}

internal object CustomAttributeProvider {
    data class CustomAttribute(val key: String, val value: String)

    private val attributes = ConcurrentHashMap<String, String>()

    fun getAll(): List<CustomAttribute> = attributes.map { CustomAttribute(it.key, it.value) }
}

internal object PlacementConfigProvider {
    private val configs = ConcurrentHashMap<PlacementId, PlacementConfig>()

    fun addPlacementConfig(placementId: PlacementId, config: PlacementConfig?) {
        if (config != null) configs[placementId] = config
    }

    /** A placement that got no config yet reads the default one. */
    fun getPlacementConfig(placementId: PlacementId): PlacementConfig = configs[placementId] ?: PlacementConfig()
}
