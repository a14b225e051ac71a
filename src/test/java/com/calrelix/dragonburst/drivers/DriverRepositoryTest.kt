package com.calrelix.dragonburst.drivers

import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.net.GitHubStandIn
import com.calrelix.dragonburst.net.zipOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverRepositoryTest {
    @get:Rule
    val github = GitHubStandIn()
    private val repo = "turnipdev1/purple-turnip"

    private fun failure(asset: DriverAsset): DriverException.Reason =
        try {
            DriverRepository.download(asset) { _, _ -> }
            error("${asset.name} was installed")
        } catch (e: DriverException) {
            e.reason
        }

    @Test
    fun aDriverZipWithoutLibraryOrAMissingAssetFailsAndInstallsNothing() {
        github.release(repo, "docs", "docs.zip" to zipOf("README.md" to "notes".toByteArray()))
        assertEquals(DriverException.Reason.NO_LIBRARY,
            failure(DriverAsset("docs.zip", github.assetUrl(repo, "docs", "docs.zip"), 0)))
        assertEquals(DriverException.Reason.NETWORK,
            failure(DriverAsset("gone.zip", github.assetUrl(repo, "docs", "gone.zip"), 0)))
        assertTrue(AppPaths.driversDir.list().isNullOrEmpty())
    }

    @Test
    fun releasesWithoutADriverFileAreLeftOut() {
        github.release(repo, "notes-only", "README.txt" to "notes".toByteArray())
        github.release(repo, "v25.0", "turnip.zip" to zipOf("libvulkan_freedreno.so" to ByteArray(8)))
        assertEquals(listOf("v25.0"), DriverRepository.fetchReleases(DriverRepository.SOURCES.first()).map { it.tag })
    }
}
