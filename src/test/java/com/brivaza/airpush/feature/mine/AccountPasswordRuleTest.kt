/*
 * Checks isValidAccountPassword on boundary cases: lengths 11, 12, 64 and 65, letters only, digits
 * only, a symbol and a non-ASCII letter.
 */
package com.brivaza.airpush.feature.mine

import org.junit.Assert.assertEquals
import org.junit.Test

class AccountPasswordRuleTest {
    @Test
    fun registrationPasswordNeedsTwelveToSixtyFourAsciiLettersAndDigitsWithBoth() {
        val verdicts = listOf(
            "abc123def456",
            "abc123def45",
            "a1".repeat(32),
            "a1".repeat(32) + "b",
            "abcdefghijkl",
            "123456789012",
            "abc123def45!",
            "abc123déf456",
        ).map(::isValidAccountPassword)
        // Only the 12-character mix and the 64-character mix pass.
        assertEquals(listOf(true, false, true, false, false, false, false, false), verdicts)
    }
}
