package io.sourcesync.sdk

/**
 * BuildConfig contains version and build information for the SDK.
 */
object BuildConfig {
    /**
     * Default application environment
     */
    val APP_ENV_DEFAULT: String = "prod"

    /**
     * Default pulse URLs
     */
    val PULSE_URLS_DEFAULT: String? = "https://pixel.vendor.example/1.0/pixel.gif"

    /**
     * Production API URLs
     */
    val API_URL_PLATFORM_PROD: String? = "https://platform.vendor.example"
    /**
     * Typed nullable although each is set here, so readers must still handle null.
     */
    val API_URL_CONTENT_PROD: String? = "https://content.vendor.example"
    val API_URL_LEGACY_PROD: String? = "https://api.vendor.example"
    val API_URL_CDN_PROD: String? = "https://cdn.vendor.example"
    val API_URL_CTX_PROD: String? = "https://ctx.vendor.example"

    /**
     * Environment-specific API URLs
     */
    val API_URL_PLATFORM_ENV: String = "https://platform-{env}.vendor.example"
    /**
     * Each holds a literal {env} token and is not a usable host until it is replaced; keep the
     * token spelled identically.
     */
    val API_URL_CONTENT_ENV: String = "https://content-{env}.vendor.example"
    val API_URL_LEGACY_ENV: String = "https://api-{env}.vendor.example"
    val API_URL_CDN_ENV: String = "https://cdn-{env}.vendor.example"
    val API_URL_CTX_ENV: String = "https://ctx-{env}.vendor.example"

    /**
     * The version of the SDK.
     */
    val RELEASE_VERSION: String = "1.0.0"

    /**
     * The pixel protocol version, as in the path of PULSE_URLS_DEFAULT.
     */
    val PIXEL_VERSION: String = "1.0"
}
