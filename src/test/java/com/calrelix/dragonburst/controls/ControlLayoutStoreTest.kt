/*
 * Tests how ControlLayoutStore saves, loads, resets and migrates the touch layout of each
 * LayoutKind through its own file under AppPaths. The first test checks that kinds don't share
 * files and that reset brings every kind back to GameActions' defaults. The second checks that
 * unreadable files give the defaults and that odd values are brought into range. The third checks
 * that layouts written without a version lose only the command buttons still at their default
 * place.
 */
package com.calrelix.dragonburst.controls

import com.calrelix.dragonburst.data.AppPaths
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlLayoutStoreTest {
    private fun ids(layout: ControlLayout) = layout.elements.map { it.id }

    @Test
    fun eachKindKeepsItsOwnFileAndResetDropsThemAll() {
        val menu = GameActions.defaultMenuLayout()
        ControlLayoutStore.save(menu.copy(elements = menu.elements.map { if (it.id == "m_a") it.copy(x = 0.3f) else it }))
        ControlLayoutStore.save(GameActions.defaultMapLayout().let { it.copy(elements = it.elements.drop(2)) })
        // Only menu and map layouts were saved, so the gameplay file is still unwritten.
        assertFalse(AppPaths.controlsFile.exists())
        assertEquals(0.3f, ControlLayoutStore.load(LayoutKind.MENU).elements.first { it.id == "m_a" }.x)
        // A layout read back keeps its kind, so saving it again goes back to its own file.
        val map = ControlLayoutStore.load(LayoutKind.MAP)
        assertEquals(LayoutKind.MAP, map.kind)
        // The map layout was saved without its first two elements, and it reads back with exactly
        // the remaining ids, in order.
        assertEquals(ids(GameActions.defaultMapLayout()).drop(2), ids(map))
        // With no gameplay file present, loading gives the default battle layout.
        assertEquals(ids(GameActions.defaultLayout()), ids(ControlLayoutStore.load(LayoutKind.GAMEPLAY)))

        ControlLayoutStore.reset()
        for (kind in LayoutKind.entries) {
            assertEquals(GameActions.defaultLayout(kind), ControlLayoutStore.load(kind))
        }
    }

    @Test
    fun badFilesFallBackToDefaultsAndOddValuesAreKeptInRange() {
        AppPaths.controlsMenuFile.parentFile!!.mkdirs()
        AppPaths.controlsMenuFile.writeText("{ not json")
        assertEquals(GameActions.defaultMenuLayout(), ControlLayoutStore.load(LayoutKind.MENU))
        // An element without an id spoils the whole file.
        AppPaths.controlsMapFile.writeText("""{"version":3,"elements":[{"kind":"BUTTON"}]}""")
        assertEquals(GameActions.defaultMapLayout(), ControlLayoutStore.load(LayoutKind.MAP))

        // The gameplay file holds one element whose kind, position, size, opacity and macro step
        // are all unknown or out of range.
        AppPaths.controlsFile.writeText(JSONObject().put("version", 3).put("elements", JSONArray().put(
            JSONObject().put("id", "m").put("kind", "WHEEL").put("x", 3).put("size", 5).put("opacity", 0)
                .put("action", JSONObject().put("type", "sequence").put("holdLast", true)
                    .put("steps", JSONArray().put(JSONObject().put("inputs", JSONArray().put("A").put("ZZ")).put("frames", 0)))),
        )).toString())
        val m = ControlLayoutStore.load().elements.single()
        // The unknown kind WHEEL loads as BUTTON.
        assertEquals(ElementKind.BUTTON, m.kind)
        // The unknown input ZZ is dropped and a step of 0 frames becomes 1, while holdLast is
        // kept.
        assertEquals(ControlAction.Sequence(listOf(MacroStep(setOf(PadInput.A), 1)), true), m.action)
        // x 3 becomes 1, the missing y becomes 0.5, size 5 becomes 28 and opacity 0 becomes 0.05.
        assertEquals(listOf(1f, 0.5f, 28f, 0.05f), listOf(m.x, m.y, m.sizeDp, m.opacity))
    }

    @Test
    fun oldBattleLayoutsDropOnlyTheUntouchedCommandButtons() {
        val moved = GameActions.COMMAND_BUTTONS.map { if (it.id == "dash") it.copy(y = 0.2f) else it }
        // Removing version makes the JSON look unversioned, which is the case the load below
        // migrates.
        val old = ControlLayoutStore.toJson(ControlLayout(GameActions.defaultLayout().elements + moved)).apply { remove("version") }
        AppPaths.controlsFile.parentFile!!.mkdirs()
        AppPaths.controlsFile.writeText(old.toString())
        AppPaths.controlsMenuFile.writeText(old.toString())

        val battle = ControlLayoutStore.load(LayoutKind.GAMEPLAY)
        // Of the command buttons, only dash survives, because it was moved to y 0.2; the loaded
        // layout is marked version 3.
        assertEquals(ids(GameActions.defaultLayout()) + "dash", ids(battle))
        assertEquals(3, battle.version)
        // Menu layouts are never migrated.
        assertEquals(ids(GameActions.defaultLayout()) + ids(ControlLayout(moved)), ids(ControlLayoutStore.load(LayoutKind.MENU)))
    }
}
