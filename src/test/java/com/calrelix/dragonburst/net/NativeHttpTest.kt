/*
 * Checks that NativeHttp.get downloads a release asset byte for byte from the GitHubStandIn rule's
 * server and returns null for an asset that does not exist.
 */
package com.calrelix.dragonburst.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeHttpTest {
    @get:Rule
    val github = GitHubStandIn()

    @Test
    fun getReturnsTheFileOrNullWhenMissing() {
        // A 70,000-byte payload that is not constant, so a truncated or reordered read fails the
        // array comparison.
        val bytes = ByteArray(70_000) { (it % 251).toByte() }
        github.release("owner/pack", "t1", "blob.bin" to bytes)
        assertArrayEquals(bytes, NativeHttp.get(github.assetUrl("owner/pack", "t1", "blob.bin"), 5000))
        // A missing asset yields null, not an exception.
        assertNull(NativeHttp.get(github.assetUrl("owner/pack", "t1", "missing.bin"), 5000))
    }
}
