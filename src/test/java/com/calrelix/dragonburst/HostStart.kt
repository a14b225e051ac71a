/*
 * Runs one activity under Robolectric from a plain main method and reports what it shows. main
 * stores the chosen screen in a system property and runs this class through JUnit, so that start()
 * runs inside Robolectric's sandbox with the app's own Application. start() reads the property
 * back, prepares the device with hostDevice, builds the activity with setup(), lets the main
 * looper run, prints every window's visible texts and draws the decor view into a PNG. The two
 * texts overloads walk Android views and, where a view hosts Compose, its semantics tree.
 */
package com.calrelix.dragonburst

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.controls.ControlsEditorActivity
import com.calrelix.dragonburst.game.GameActivity
import com.calrelix.dragonburst.ui.LauncherViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start on this machine, where Robolectric is Android's host: creates one activity
 * through DragonBurstApp as Android would, prints the texts visible on its screen and writes a PNG
 * of it to target/. Argument: launcher (default), game or editor. Not a test (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land")
class HostStart {
    @Test
    fun start() {
        // main sets this property; when the class is run directly as a test, it falls back to
        // launcher.
        val screen = System.getProperty("start.screen", "launcher")
        val context = ApplicationProvider.getApplicationContext<DragonBurstApp>()
        // This runs before the activity is built, so the features, animation scale and view model
        // factory are already in place when the activity starts.
        hostDevice(context)
        val intent = when (screen) {
            "game" -> Intent(context, GameActivity::class.java).setAction(LauncherViewModel.PLAY_ACTION)
            "editor" -> Intent(context, ControlsEditorActivity::class.java)
            else -> Intent(context, LauncherActivity::class.java)
        }
        // The class comes from the intent's component, so a single when picks both the intent and
        // the activity type.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Twenty idles of 100 ms move the looper clock on by two seconds in all, which lets
        // delayed posts run before the screen is read.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        // Every window's texts: the activity's and those of any dialog over it.
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.flatMap { texts(windows.getRootView(it)) }.forEach(::println)
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which setup() produced by taking the
        // activity through resume.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.out", "target"), "start-$screen.png")
        // This creates target/, or the start.out directory, when it is missing.
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // A Compose host keeps its texts in semantics nodes, not in child views, so the walk
        // switches to the semantics tree at that point.
        view is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The unmerged tree gives each node's own Text once. A node's texts come before its
     * children's, in depth-first order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The property has to be set before runClasses, because start() reads it during the
            // run.
            System.setProperty("start.screen", args.firstOrNull() ?: "launcher")
            val result = JUnitCore.runClasses(HostStart::class.java)
            result.failures.forEach { println(it.trace) }
            // Exits with 0 when the run succeeded and 1 on any failure, after printing each
            // failure's trace.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
