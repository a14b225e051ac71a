/*
 * Initializes AppPaths with the application context once per process, and holds the project's
 * identity and link constants as compile-time strings.
 */
package com.calrelix.dragonburst

import android.app.Application
import com.calrelix.dragonburst.data.AppPaths

class DragonBurstApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity is created, so AppPaths is ready by the
        // time LauncherActivity starts.
        AppPaths.init(this)
    }

    companion object {
        const val DEVELOPER = "example-dev"
        const val GITHUB_OWNER = "example-dev"
        const val GITHUB_REPO = "Dragon-Burst"
        const val GITHUB_URL = "https://github.com/example-dev/Dragon-Burst"
        const val ORIGINAL_PROJECT_URL = "https://github.com/example-original/DBZ-Burst-Limit-Recompiled"
        const val DISCORD_URL = "https://discord.gg/exampleinvite"
        const val YOUTUBE_URL = "https://www.youtube.com/@example-dev"
        const val KOFI_URL = "https://ko-fi.com/example-dev"
    }
}
