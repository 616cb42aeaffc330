package io.sourcesync.sdk.app

import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlinx.serialization.json.JsonObject

interface PlatformAppConfig {

    // Configuration properties (all optional)
    var createHttpClient: ((Url, Map<String, String>) -> HttpClient?)?
    var overrideSettings: JsonObject?
    var organizationId: String?

    // Default pulse URLs from environment
    val defaultPulseUrls: MutableList<String>

    /**
     * Built from env and tenant at creation; the block can still swap single URLs because the
     * map's properties are var.
     */
    val apiUrlsMap: PlatformApiUrlsMap

    // Callback when initialization completes
    var onInitCompleted: ((PlatformApp) -> Unit)?

    companion object {
        /**
         * Create a PlatformAppConfig with default values and custom configuration
         *
         * Usage:
         * ```
         * PlatformAppConfig.create(EnvType.PROD) {
         *     organizationId = "my-org"
         *     createHttpClient = { url, headers -> ... }
         * }
         * ```
         */
        @JvmStatic
        fun create(
            env: EnvType = EnvType.PROD,
            tenant: String? = null,
            block: (PlatformAppConfig.() -> Unit)? = {}
        ): PlatformAppConfig = DefaultPlatformAppConfig(env, tenant).apply {
            // Passing a null block keeps the defaults. The block runs after construction, so it
            // already sees the resolved apiUrlsMap and defaultPulseUrls.
            block?.invoke(this)
        }
    }
}
