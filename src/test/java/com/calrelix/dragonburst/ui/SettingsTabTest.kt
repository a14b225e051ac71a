/*
 * Checks the Settings tab's theme, dark mode and language choices. Theme and dark mode are read
 * back from LauncherPrefs; the language goes through AppCompatDelegate's application locales,
 * which outlive the activity. So one test opens the tab a second time to see the choice read back,
 * and tearDown clears the locales after every test.
 */
package com.calrelix.dragonburst.ui

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ApplicationProvider
import com.calrelix.dragonburst.data.DarkMode
import com.calrelix.dragonburst.data.LauncherPrefs
import com.calrelix.dragonburst.data.ThemeMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun themeDarkModeAndLanguageAreApplied() {
        compose.onTab("Settings") {
            compose.onNodeWithText("Material You").performScrollTo().performClick()
            compose.onNodeWithText("Light").performScrollTo().performClick()
            val prefs = LauncherPrefs(context)
            // Read right after the clicks with no wait, so both preferences are stored on click.
            assertEquals(ThemeMode.MATERIAL_YOU, prefs.themeMode)
            assertEquals(DarkMode.LIGHT, prefs.darkMode)

            compose.onNodeWithText("Español").performScrollTo().performClick()
            // Choosing Español sets the app locales to the single tag es.
            assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        }
        // Android keeps the language, not the preferences: started again, the tab reads it back.
        compose.onTab("Settings") { compose.onNodeWithText("Español").performScrollTo().assertIsSelected() }
    }

    @Test
    fun spanishAndPortugueseShowTheLauncherInThatLanguage() {
        compose.onTab("Settings") { scenario ->
            // The device's part: it hands the app the chosen language and recreates the activity.
            fun choose(language: String, qualifier: String) {
                compose.onNodeWithText(language).performScrollTo().performClick()
                // The + prefix adds the language to the current qualifiers instead of replacing
                // them, so the other qualifiers stay as they were.
                RuntimeEnvironment.setQualifiers("+$qualifier")
                scenario.recreate()
                // Waits for the recreated activity to compose before the next lookup.
                compose.waitForIdle()
            }
            choose("Español", "es")
            // The selected tab now reads Ajustes, so the recreated launcher is in Spanish and
            // still on Settings.
            compose.onNode(hasText("Ajustes") and isSelected()).assertExists()
            // performScrollTo fails if no node has this text, so this checks that the page body is
            // translated as well.
            compose.onNodeWithText("Modo oscuro").performScrollTo()
            choose("Português", "pt")
            compose.onNode(hasText("Configurações") and isSelected()).assertExists()
            compose.onNodeWithText("Modo escuro").performScrollTo()
        }
    }

    // Android keeps the app's languages across tests in one JVM.
    @After
    fun tearDown() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
}
