package com.calrelix.dragonburst.controls

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.calrelix.dragonburst.data.AppPaths
import com.calrelix.dragonburst.data.DarkMode
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.ui.theme.DragonBurstTheme

class ControlsEditorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paths must be initialised before the prefs or layout files are touched.
        AppPaths.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val prefs = LauncherPrefs(this)
        setContent {
            // The editor always uses the dark variant, whatever the user's dark mode setting.
            DragonBurstTheme(prefs.themeMode, DarkMode.DARK) {
                ControlsEditor(prefs = prefs, onClose = { finish() })
            }
        }
    }
}
