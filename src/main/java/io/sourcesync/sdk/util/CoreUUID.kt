package io.sourcesync.sdk.util

import java.util.UUID

object CoreUUID {
    /**
     * A random (version 4) UUID string, in its dashed 36-character form when [withDashes] is true
     * and as 32 hex digits otherwise.
     */
    @JvmStatic
    fun randomUUID(withDashes: Boolean): String {
        val uuid = UUID.randomUUID().toString()
        return if (withDashes) uuid else uuid.replace("-", "")
    }
}
