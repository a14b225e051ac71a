/*
 * Shared helpers for the launcher UI tests. onTab starts LauncherActivity with the start-up
 * notices and update check set aside, waits for the first config write, opens one tab and closes
 * the activity when its block ends. The other helpers find a setting's switch by its height on
 * screen, test whether a text is shown, answer the system file picker without showing it, and poll
 * for background work.
 */
package com.calrelix.dragonburst.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.LauncherActivity
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.hostDevice
import java.io.File
import kotlin.math.abs
import org.robolectric.Shadows.shadowOf

/**
 * Starts the launcher as a returning user finds it (start-up notices answered, no update check
 * against the network), waits for the view model's first config load and write, clicks [tab]'s
 * title in the tab bar and runs [block] on that screen.
 */
fun ComposeTestRule.onTab(tab: String, block: (ActivityScenario<LauncherActivity>) -> Unit) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    hostDevice(context)
    // With both notices counted as answered, no start-up dialog opens over the tab bar.
    LauncherPrefs(context).apply {
        gpuNoticeShown = true
        screenResNoticeShown = true
        checkUpdatesOnStart = false
    }
    ActivityScenario.launch(LauncherActivity::class.java).use { scenario ->
        waitUntil(10_000) { AppPaths.userToml.isFile }
        onNode(hasText(tab) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performScrollTo().performClick()
        // Lets the tab's screen compose before block looks for its nodes.
        waitForIdle()
        // block runs inside use, so the activity is closed when it returns or throws; each onTab
        // call gets a new activity.
        block(scenario)
    }
}

/** The switch on the row titled [title] (SettingSwitch puts it level with the title). */
fun ComposeTestRule.switchOf(title: String): SemanticsNodeInteraction {
    // Centre height of the title, taken after scrolling it into view so its bounds are current.
    val y = onNodeWithText(title).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
    val switches = onAllNodes(isToggleable()).fetchSemanticsNodes()
    // Picks the toggleable whose centre is nearest that height: with switches centred at 100 and
    // 180 and the title at 176, the second is chosen. minBy throws if the screen has no toggleable
    // at all.
    return onAllNodes(isToggleable())[switches.indices.minBy { abs(switches[it].boundsInRoot.center.y - y) }]
}

/** Whether any node shows [text]. */
fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Clicks [button], which opens the system file picker, and picks [file] in it. */
fun ActivityScenario<LauncherActivity>.pick(compose: ComposeTestRule, button: String, file: File) {
    compose.onNodeWithText(button).performScrollTo().performClick()
    onActivity {
        val activity = shadowOf(it)
        // Answers the picker's intent with RESULT_OK and a file URI as if the user chose file; the
        // click must have started an activity for a result, or there is no intent to answer.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(file)))
    }
}

/** Idles the main looper until [done] holds, for work the view model runs on Dispatchers.IO. */
fun ComposeTestRule.waitFor(done: () -> Boolean) = waitUntil(10_000, done)
