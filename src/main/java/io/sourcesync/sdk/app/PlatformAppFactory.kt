package io.sourcesync.sdk.app

/**
 * Factory for creating initialized PlatformApp instances.
 */
object PlatformAppFactory {

    /**
     * Create a PlatformApp from the given configuration and initialize it.
     *
     * @param appKey API authentication key
     * @param config Platform configuration (API URLs, org ID, callbacks, etc.)
     * @return Initialized PlatformApp
     *
     * @see PlatformAppConfig for configuration options
     */
    suspend fun create(
        appKey: String,
        config: PlatformAppConfig,
    ): PlatformApp {

        // Create the DefaultPlatformApp instance
        val platformApp = DefaultPlatformApp(appKey, config)

        // Initialize (create all providers and APIs)
        platformApp.init()

        // init() has completed before this return, so callers never receive an uninitialized app;
        // an exception from init propagates and no app is returned.
        return platformApp
    }

    /**
     * Create a PlatformApp, building its configuration from the environment, tenant and block.
     *
     * @param appKey API authentication key
     * @param env Environment used to resolve API URLs
     * @param tenant Optional tenant inserted into API URLs
     * @param block Lambda to configure PlatformAppConfig
     * @return Initialized PlatformApp
     */
    suspend fun create(
        appKey: String,
        env: EnvType = EnvType.PROD,
        tenant: String? = null,
        block: PlatformAppConfig.() -> Unit = {}
    ): PlatformApp {
        // The config, including the block's settings, is fully built before the app exists, so
        // init sees it.
        val config = PlatformAppConfig.create(env, tenant, block)
        return create(appKey, config)
    }
}
