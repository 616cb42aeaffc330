/*
 * Builds Content by delegating each create overload to getContent. One overload first sets the
 * config's environment from a device type, OS and city.
 */
package io.sourcesync.sdk.content

import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.context.environment.Device
import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.context.environment.Location
import io.sourcesync.sdk.context.environment.User

public object ContentFactory : IContentFactory {

    public suspend override fun create(app: PlatformApp, config: GetContentConfig): Content {
        return getContent(app, config)
    }

    public suspend override fun create(app: PlatformApp, block: (GetContentConfig) -> Unit): Content {
        return getContent(app, block)
    }

    public suspend override fun create(app: PlatformApp, config: GetContentConfig, type: String, os: String, city: String): Content {
        // Overwrites any environment already on the config in place, so the caller's object is
        // changed. The last two Device arguments are passed as null.
        config.environment = Environment(
            device = Device(
                type = type,
                os = os,
                null,
                null
            ),
            user = User(
                location = Location(city = city)
            )
        )
        return getContent(app, config)
    }

}
