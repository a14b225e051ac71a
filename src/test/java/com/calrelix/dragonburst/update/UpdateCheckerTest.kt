package com.calrelix.dragonburst.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @Test
    fun aStableReleaseIsNewerThanItsOwnPreRelease() {
        assertTrue(UpdateChecker.isNewer("0.2.2", "0.2.2-beta1"))
        assertFalse(UpdateChecker.isNewer("0.2.2-beta1", "0.2.2"))
        assertFalse(UpdateChecker.isNewer("0.2.2-rc2", "0.2.2-rc1"))
        assertFalse(UpdateChecker.isNewer("0.2.2", "0.2.2"))
    }

    @Test
    fun aChangelogWithoutLanguageHeadersServesEveryLanguage() {
        val notes = "Faster loading.\nFixed the pause menu."
        assertEquals(Triple(notes, notes, notes), UpdateChecker.splitChangelog("\n$notes\n\n"))
    }
}
