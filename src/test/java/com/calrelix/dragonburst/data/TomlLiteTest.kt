package com.calrelix.dragonburst.data

import com.calrelix.dragonburst.data.TomlLite.Value
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The TOML reader and merger behind burstlimit.toml and mods.toml. */
class TomlLiteTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun file(text: String) = File(tmp.root, "t.toml").apply { writeText(text) }

    @Test
    fun readsEachKindOfValue() {
        val read = TomlLite.read(file(
            "s = \"a\\\"b\\\\c\\u00e9 # not a comment\" # comment\nlit = 'C:\\dir'\nb = true\nn = -1_000\nh = 0xff\n" +
                "d = 2.5e-1\n\"quoted key\" = inf\nlist = [ \"x]\", # first\n  \"y\" ]\n[[extra.t]]\nk = false\n",
        ))
        assertEquals(
            mapOf(
                "s" to Value.Str("a\"b\\c\u00e9 # not a comment"), "lit" to Value.Str("C:\\dir"), "b" to Value.Bool(true),
                "n" to Value.Num(-1000), "h" to Value.Num(255), "d" to Value.Dbl(0.25),
                "quoted key" to Value.Dbl(Double.POSITIVE_INFINITY), "list" to Value.Raw("[ \"x]\", \n  \"y\" ]"),
                "extra.t.k" to Value.Bool(false),
            ),
            read,
        )
        assertEquals(emptyMap<String, Value>(), TomlLite.read(File(tmp.root, "missing.toml")))
    }

    @Test
    fun malformedLinesAreReportedWithTheirLine() {
        val cases = listOf(
            "a = 1\nb\n" to 2, "a = 1\n\nb = \"open\n" to 3, "a = [1,\n2\n" to 1, "x = 1 2" to 1, "[t\n" to 1,
            "s = \"v\" w" to 1, "e = \"\\q\"" to 1, "big = 99999999999999999999" to 1, "= 1" to 1, "k =" to 1,
        )
        for ((text, line) in cases) {
            val error = try { TomlLite.read(file(text)); null } catch (e: TomlLite.ParseError) { e.line }
            assertEquals(text, line, error)
        }
    }

    @Test
    fun mergeReplacesGivenKeysInPlaceAndKeepsEverythingElse() {
        val f = file("# top\nkeep = 1\nset = \"old\" # c\nset = 2\nnot toml\n[t]\nset = 3\n")
        TomlLite.merge(f, linkedMapOf("set" to "new \"q\"\n", "added" to 1.5, "flag" to true))
        assertEquals(
            "# top\nkeep = 1\nset = \"new \\\"q\\\"\\n\"\nnot toml\nadded = 1.5\nflag = true\n[t]\nset = 3\n",
            f.readText(),
        )
        val fresh = File(tmp.root, "new/fresh.toml")
        TomlLite.merge(fresh, linkedMapOf("a b" to -2, "nan" to Double.NaN))
        assertEquals(mapOf("a b" to Value.Num(-2)), TomlLite.read(fresh).filterKeys { it != "nan" })
        assertEquals(true, (TomlLite.read(fresh)["nan"] as Value.Dbl).v.isNaN())
    }
}
