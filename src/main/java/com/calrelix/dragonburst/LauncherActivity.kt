/*
 * Hosts the Compose launcher UI, themed by the view model's theme and dark-mode settings, and asks
 * the view model to check for updates on creation and reload on every resume.
 */
package com.calrelix.dragonburst

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.calrelix.dragonburst.ui.LauncherApp
import com.calrelix.dragonburst.ui.LauncherViewModel
import com.calrelix.dragonburst.ui.theme.DragonBurstTheme

class LauncherActivity : AppCompatActivity() {
    private val vm: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            DragonBurstTheme(themeMode = vm.themeMode, darkMode = vm.darkMode) {
                LauncherApp(vm)
            }
        }
        // Runs on every onCreate, including recreation after a configuration change, while the
        // view model survives.
        vm.checkUpdatesOnLaunch()
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows the first onCreate, so this reload runs at startup too.
        vm.reloadAfterGame()
    }
}
