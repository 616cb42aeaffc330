/*
 * Checks Activation.toJsonString: with only an id, only the id is written, while set fields are
 * written, including settings given as null.
 */
package io.sourcesync.sdk.shared.activation

import org.junit.Assert.assertEquals
import org.junit.Test

class ActivationTest {
    @Test
    fun toJsonStringLeavesOutFieldsAtTheirDefaults() {
        assertEquals("""{"id":7}""", Activation(7).toJsonString())
        assertEquals(
            """{"id":7,"name":"Poll","instances":[{"when":{"start":1}}],"settings":null}""",
            Activation(7, "Poll", listOf(Instance(TimeWindow(start = 1))), settings = null).toJsonString()
        )
    }
}
