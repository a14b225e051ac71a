/*
 * Reads and writes each touch layout kind (gameplay, map, menu) as JSON, one file per kind. When a
 * file is missing or cannot be read, the defaults for that kind are used instead. `load` parses
 * through `fromJson`, takes the menu and map flags from the requested kind, and upgrades old
 * gameplay files. `save` serializes through `toJson` into a temporary file and then moves it into
 * place. Parsing clamps positions, sizes, opacity and frame counts, and replaces or drops unknown
 * enum names, so a hand-edited file still yields a usable layout.
 */
package com.calrelix.dragonburst.controls

import com.calrelix.dragonburst.data.AppPaths
import java.io.File
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object ControlLayoutStore {

    /**
     * Maps each kind to its own file; reset deletes the same three files.
     */
    private fun file(kind: LayoutKind): File = when (kind) {
        LayoutKind.GAMEPLAY -> AppPaths.controlsFile
        LayoutKind.MAP -> AppPaths.controlsMapFile
        LayoutKind.MENU -> AppPaths.controlsMenuFile
    }

    fun load(kind: LayoutKind = LayoutKind.GAMEPLAY): ControlLayout {
        val f = file(kind)
        // A missing file is not an error: the defaults for that kind are returned and nothing is
        // written.
        if (!f.isFile) return GameActions.defaultLayout(kind)
        return try {
            // The menu and map flags come from the requested kind, not from the file, so a file
            // loads as the kind it was asked for.
            val loaded = fromJson(JSONObject(f.readText()))
                .copy(menu = kind != LayoutKind.GAMEPLAY, map = kind == LayoutKind.MAP)
            // Only gameplay layouts are migrated. A file without a "version" field parses as
            // version 1 in fromJson, so it counts as old.
            if (kind != LayoutKind.GAMEPLAY || loaded.version >= GameActions.LAYOUT_VERSION) {
                loaded
            } else {
                // Layout gameplay cũ hơn v3: bỏ các nút vẫn trùng vị trí/size với COMMAND_BUTTONS,
                // giữ lại các nút người dùng đã sửa, rồi nâng lên version 3.
                val oldDefaults = GameActions.COMMAND_BUTTONS.associateBy { it.id }
                loaded.copy(
                    elements = loaded.elements.filterNot { element ->
                        val old = oldDefaults[element.id] ?: return@filterNot false
                        // Elements whose id is not a command button are always kept (the false
                        // return above). Worked example: an old default x of 0.900 and a stored x
                        // of 0.9015 differ by 0.0015, which is under 0.002, so the element counts
                        // as unmoved. A stored x of 0.903 differs by 0.003, so the element is
                        // kept.
                        val samePosition = abs(old.x - element.x) < 0.002f &&
                                abs(old.y - element.y) < 0.002f
                        samePosition && old.sizeDp == element.sizeDp
                    },
                    version = GameActions.LAYOUT_VERSION
                )
            }
        } catch (e: Exception) {
            // Any parse failure falls back to the defaults: malformed JSON, a missing "elements"
            // array or an element without "id". The broken file stays on disk until the next save
            // or reset.
            GameActions.defaultLayout(kind)
        }
    }

    /**
     * Writes to the file chosen by layout.kind, so the layout's kind decides which of the three
     * files is replaced.
     */
    fun save(layout: ControlLayout) {
        val f = file(layout.kind)
        f.parentFile?.mkdirs()
        // The full text goes to a sibling ".tmp" file first. When the rename succeeds, the target
        // is replaced in one step rather than rewritten in place.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(toJson(layout).toString(2))
        // If renameTo returns false, the temp content is written directly over the target and the
        // temp file is removed.
        if (!tmp.renameTo(f)) {
            f.writeText(tmp.readText())
            tmp.delete()
        }
    }

    /**
     * Removes all three layout files, so every later load returns the defaults.
     */
    fun reset() {
        AppPaths.controlsFile.delete()
        AppPaths.controlsMenuFile.delete()
        AppPaths.controlsMapFile.delete()
    }

    /**
     * Inputs are stored by enum name, in the set's iteration order.
     */
    private fun inputsToJson(set: Set<PadInput>): JSONArray =
        JSONArray().also { arr -> set.forEach { arr.put(it.name) } }

    private fun inputsFromJson(arr: JSONArray?): Set<PadInput> {
        if (arr == null) return emptySet()
        val out = mutableSetOf<PadInput>()
        for (i in 0 until arr.length()) {
            // Names that are not PadInput constants are dropped one by one rather than failing the
            // whole layout.
            runCatching { PadInput.valueOf(arr.getString(i)) }.getOrNull()?.let(out::add)
        }
        return out
    }

    /**
     * Each action carries a "type" field; actionFromJson treats anything other than "sequence" as
     * a press.
     */
    private fun actionToJson(a: ControlAction): JSONObject = when (a) {
        is ControlAction.Press -> JSONObject()
            .put("type", "press")
            .put("inputs", inputsToJson(a.inputs))
        is ControlAction.Sequence -> JSONObject()
            .put("type", "sequence")
            .put("holdLast", a.holdLast)
            .put("steps", JSONArray().also { steps ->
                a.steps.forEach { s ->
                    steps.put(
                        JSONObject()
                            .put("inputs", inputsToJson(s.inputs))
                            .put("frames", s.frames)
                    )
                }
            })
    }

    private fun actionFromJson(o: JSONObject): ControlAction {
        // A missing or unknown "type" means Press. An element without an action object therefore
        // becomes a press with no inputs.
        return if (o.optString("type") == "sequence") {
            val steps = o.optJSONArray("steps") ?: JSONArray()
            val list = mutableListOf<MacroStep>()
            for (i in 0 until steps.length()) {
                val s = steps.getJSONObject(i)
                // Frames default to 2 when absent and are clamped to 1..600. For example, 0
                // becomes 1 and 1000 becomes 600.
                list.add(
                    MacroStep(
                        inputs = inputsFromJson(s.optJSONArray("inputs")),
                        frames = s.optInt("frames", 2).coerceIn(1, 600)
                    )
                )
            }
            ControlAction.Sequence(list, o.optBoolean("holdLast", false))
        } else {
            ControlAction.Press(inputsFromJson(o.optJSONArray("inputs")))
        }
    }

    /**
     * Writes the layout version plus one object per element. Kind and icon are stored by enum
     * name, and sizeDp is stored under the key "size"; fromJson reads the same keys.
     */
    fun toJson(layout: ControlLayout): JSONObject {
        val root = JSONObject().put("version", layout.version)
        val arr = JSONArray()
        layout.elements.forEach { el ->
            arr.put(
                JSONObject()
                    .put("id", el.id)
                    .put("kind", el.kind.name)
                    .put("action", actionToJson(el.action))
                    .put("icon", el.icon.name)
                    .put("label", el.label)
                    .put("x", el.x.toDouble())
                    .put("y", el.y.toDouble())
                    .put("size", el.sizeDp.toDouble())
                    .put("opacity", el.opacity.toDouble())
                    .put("visible", el.visible)
            )
        }
        root.put("elements", arr)
        return root
    }

    /**
     * Only "elements" and each element's "id" are required: getJSONArray and getString throw when
     * they are absent, which load turns into defaults. Other fields fall back or are clamped: kind
     * to BUTTON, icon to MACRO, x and y to 0.5 within 0..1, size to 60 within 28..260, opacity to
     * 1 within 0.05..1, visible to true.
     */
    fun fromJson(o: JSONObject): ControlLayout {
        val arr = o.getJSONArray("elements")
        val out = mutableListOf<ControlElement>()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            out.add(
                ControlElement(
                    id = item.getString("id"),
                    kind = runCatching { ElementKind.valueOf(item.getString("kind")) }
                        .getOrDefault(ElementKind.BUTTON),
                    action = actionFromJson(item.optJSONObject("action") ?: JSONObject()),
                    icon = runCatching { ControlIcon.valueOf(item.optString("icon")) }
                        .getOrDefault(ControlIcon.MACRO),
                    label = item.optString("label"),
                    x = item.optDouble("x", 0.5).toFloat().coerceIn(0f, 1f),
                    y = item.optDouble("y", 0.5).toFloat().coerceIn(0f, 1f),
                    sizeDp = item.optDouble("size", 60.0).toFloat().coerceIn(28f, 260f),
                    opacity = item.optDouble("opacity", 1.0).toFloat().coerceIn(0.05f, 1f),
                    visible = item.optBoolean("visible", true)
                )
            )
        }
        // Version defaults to 1 when the field is absent.
        return ControlLayout(out, o.optInt("version", 1))
    }
}
