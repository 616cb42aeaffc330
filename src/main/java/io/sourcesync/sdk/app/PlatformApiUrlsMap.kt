/*
 * Builds the five API base URLs from BuildConfig templates for an environment and an optional
 * tenant. create resolves each URL through getEnvUrl, which picks either the production URL or the
 * filled {env} template. getTenantUrl then fills or removes the tenant placeholder and parses the
 * result into a Url.
 */
package io.sourcesync.sdk.app

import io.ktor.http.Url
import io.sourcesync.sdk.BuildConfig

class PlatformApiUrlsMap(
    var platformApi: Url,
    var contentApi: Url,
    var legacyApi: Url,
    var cdnApi: Url,
    var ctxApi: Url,
) {

    companion object {

        internal fun create(
            env: EnvType = EnvType.PROD,
            tenant: String? = null,
        ): PlatformApiUrlsMap {
            val platformApi = getEnvUrl(
                env = env,
                tenant = tenant,
                urlProd = BuildConfig.API_URL_PLATFORM_PROD,
                urlEnv = BuildConfig.API_URL_PLATFORM_ENV
            )
            val contentApi = getEnvUrl(
                env = env,
                tenant = tenant,
                urlProd = BuildConfig.API_URL_CONTENT_PROD,
                urlEnv = BuildConfig.API_URL_CONTENT_ENV
            )
            val legacyApi = getEnvUrl(
                env = env,
                tenant = tenant,
                urlProd = BuildConfig.API_URL_LEGACY_PROD,
                urlEnv = BuildConfig.API_URL_LEGACY_ENV
            )
            val cdnApi = getEnvUrl(
                env = env,
                tenant = tenant,
                urlProd = BuildConfig.API_URL_CDN_PROD,
                urlEnv = BuildConfig.API_URL_CDN_ENV
            )
            val ctxApi = getEnvUrl(
                env = env,
                tenant = tenant,
                urlProd = BuildConfig.API_URL_CTX_PROD,
                urlEnv = BuildConfig.API_URL_CTX_ENV
            )
            return PlatformApiUrlsMap(
                platformApi = platformApi,
                contentApi = contentApi,
                legacyApi = legacyApi,
                cdnApi = cdnApi,
                ctxApi = ctxApi,
            )
        }

        private fun getEnvUrl(
            env: EnvType,
            tenant: String?,
            urlProd: String?,
            urlEnv: String
        ): Url {
            // The production URL is used only for PROD and only when it is defined. A null
            // production URL falls back to the template, where PROD turns {env} into prod.
            return if (env == EnvType.PROD && urlProd != null) {
                getTenantUrl(urlProd, tenant)
            } else {
                getTenantUrl(urlEnv.replace("{env}", env.envValue), tenant)
            }
        }

        private fun getTenantUrl(url: String, tenant: String?): Url {
            return if (tenant == null) {
                // Without a tenant, "{tenant}." is removed together with its dot, so {tenant}.host
                // becomes host. A placeholder without a trailing dot is left in place.
                Url(url.replace("{tenant}.", ""))
            } else {
                // With a tenant, every {tenant} occurrence is replaced and the following dot is
                // kept.
                Url(url.replace("{tenant}", tenant))
            }
        }
    }

}
