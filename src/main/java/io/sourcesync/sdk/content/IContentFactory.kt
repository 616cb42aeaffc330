package io.sourcesync.sdk.content

import io.sourcesync.sdk.app.PlatformApp

/**
 * The overloads differ only in how the config is supplied and in three extra strings.
 */
interface IContentFactory {
  /** Create a Content with a config.
   *
   * @param app a PlatformApp that represents the current application context
   * @param config a fully or partially filled out GetContentConfig
   * @return a Content
   */
  suspend fun create(
    app: PlatformApp,
    config: GetContentConfig,
  ): Content

  suspend fun create(
    app: PlatformApp,
    block: GetContentConfig.() -> Unit
  ): Content

  suspend fun create(
    app: PlatformApp,
    config: GetContentConfig,
    type: String,
    os: String,
    city: String
  ): Content
}
