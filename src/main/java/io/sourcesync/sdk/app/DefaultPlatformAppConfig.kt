package io.sourcesync.sdk.app

import io.ktor.client.HttpClient
import io.ktor.http.Url
import io.sourcesync.sdk.BuildConfig
import kotlinx.serialization.json.JsonObject

/**
 * Default implementation of [PlatformAppConfig].
 *
 * API URLs are resolved for the given environment and optional tenant.
 */
class DefaultPlatformAppConfig(
    env: EnvType = EnvType.PROD,
    tenant: String? = null
) : PlatformAppConfig {

    /**
     * Default pulse URLs come from the comma-separated BuildConfig.PULSE_URLS_DEFAULT
     */
    override val defaultPulseUrls: MutableList<String> = BuildConfig.PULSE_URLS_DEFAULT
        ?.split(",")
        ?.map { it.trim() }
        ?.toMutableList()
        ?: mutableListOf()

    /**
     * URLs are resolved once here from env and tenant; a null tenant strips the "{tenant}."
     * segment from every URL.
     */
    override val apiUrlsMap = PlatformApiUrlsMap.create(env, tenant)

    // Public properties that can be modified
    override var createHttpClient: ((Url, Map<String, String>) -> HttpClient?)? = null
    /**
     * These start null and are expected to be set by the create block.
     */
    override var overrideSettings: JsonObject? = null
    override var organizationId: String? = null
    override var onInitCompleted: ((PlatformApp) -> Unit)? = null
}
