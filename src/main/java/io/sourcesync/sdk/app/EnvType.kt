/*
 * Lists environments; envValue fills the {env} placeholder in API URL templates.
 */
package io.sourcesync.sdk.app

enum class EnvType(val envValue: String) {
    DEV(envValue = "dev"),
    PROD(envValue = "prod")
}
