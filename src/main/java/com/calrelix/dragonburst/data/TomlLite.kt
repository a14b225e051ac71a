/*
 * Parses line-oriented TOML into a flat map and rewrites top-level keys in place. parse turns the
 * lines into Entry spans (one row, or several rows for an array) and calls parseLine, which hands
 * off to string, scalar or array for the value. read runs parse strictly and prefixes keys with
 * the current table name. merge runs it leniently, so bad lines survive. merge copies each span's
 * original lines unless it replaces a top-level key, and writes through a temp file.
 */
package com.calrelix.dragonburst.data

import java.io.File

/**
 * Reads and merges the small TOML subset the app's files use: `key = value` lines with strings,
 * booleans, integers, floats and arrays (kept as raw text), comments, blank lines and `[table]`
 * headers (their keys read back as "table.key").
 */
object TomlLite {

    /**
     * Integers are held as Long and floats as Double. Arrays and inline tables are not parsed any
     * further.
     */
    sealed class Value {
        data class Str(val v: String) : Value()
        data class Bool(val v: Boolean) : Value()
        data class Num(val v: Long) : Value()
        data class Dbl(val v: Double) : Value()
        /** An array or inline table, as its text ("[...]") without comments. */
        data class Raw(val v: String) : Value()
    }

    /** A malformed line; [line] counts from 1. */
    class ParseError(val line: Int, override val message: String) : Exception(message)

    /**
     * The dot is allowed, so "a.b = 1" is one bare key. It reads back as "a.b", just like "b = 1"
     * under a [a] header.
     */
    private val BARE_KEY = Regex("[A-Za-z0-9_.-]+")
    /**
     * Underscores may only sit between digits and there are no leading zeros: "1_000" matches,
     * while "01" and "1__0" do not.
     */
    private val INT = Regex("[+-]?(0|[1-9](_?[0-9])*)")
    /**
     * Fraction and exponent are both optional, so plain integers match this too. scalar tests INT
     * first, so they still come out as Num.
     */
    private val FLOAT = Regex("[+-]?(0|[1-9](_?[0-9])*)(\\.[0-9](_?[0-9])*)?([eE][+-]?[0-9](_?[0-9])*)?")

    /** One parsed line (or several, for an array spread over lines): a key, a table header or neither. */
    private class Entry(val key: String?, val table: String?, val value: Value?, val first: Int, val last: Int)

    /** Key -> value of [file]; a missing file gives an empty map. @throws ParseError */
    fun read(file: File): Map<String, Value> {
        if (!file.exists()) return emptyMap()
        val out = LinkedHashMap<String, Value>()
        var prefix = ""
        for (e in parse(file.readLines(), strict = true)) {
            // A later duplicate key overwrites the earlier value but keeps the first one's place
            // in the LinkedHashMap.
            if (e.table != null) prefix = "${e.table}."
            else if (e.key != null) out[prefix + e.key] = e.value!!
        }
        return out
    }

    /**
     * Writes [values] into [file]: a key already there (before any table) gets its line replaced,
     * the others are appended before the first table; every other line stays as it was.
     */
    fun merge(file: File, values: Map<String, Any>) {
        val lines = if (file.exists()) file.readLines() else emptyList()
        // Lenient parsing turns malformed rows into plain-text entries, so they are copied back
        // unchanged.
        val entries = parse(lines, strict = false)
        val firstTable = entries.firstOrNull { it.table != null }
        val out = ArrayList<String>()
        val written = HashSet<String>()
        fun appendNew() {
            for ((k, v) in values) if (k !in written) out += "${formatKey(k)} = ${format(v)}"
        }
        for (e in entries) {
            // New keys go just above the first table header. With "a = 1", "[t]", "b = 2" and
            // values {a: 5, c: true}, the output is "a = 5", "c = true", "[t]", "b = 2".
            if (e === firstTable) { appendNew(); written += values.keys }
            // Keys below the first table belong to that table, so they are never replaced, even
            // when their bare name matches one in values.
            if (firstTable == null || e.first < firstTable.first) {
                val k = e.key
                if (k != null && values.containsKey(k)) {
                    // A key given twice keeps only its first line.
                    if (written.add(k)) out += "${formatKey(k)} = ${format(values.getValue(k))}"
                    continue
                }
            }
            for (i in e.first..e.last) out += lines[i]
        }
        if (firstTable == null) appendNew()
        file.parentFile?.mkdirs()
        // The text is written to a sibling .tmp file and then renamed over the target. If the
        // rename fails, the text is copied into the target and the temp file is deleted.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(out.joinToString("\n", postfix = "\n"))
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }

    private fun formatKey(k: String) = if (BARE_KEY.matches(k)) k else "\"${escape(k)}\""

    /**
     * Kotlin's Double text, such as "1.0E10", still matches FLOAT, and nan and inf are the forms
     * scalar reads back. Anything that is not a number or a Boolean is written as a quoted string
     * of its toString().
     */
    private fun format(v: Any): String = when (v) {
        is Boolean, is Int, is Long, is Short, is Byte -> v.toString()
        is Double, is Float -> v.toDouble().let {
            when {
                it.isNaN() -> "nan"
                it.isInfinite() -> if (it > 0) "inf" else "-inf"
                else -> it.toString()
            }
        }
        else -> "\"${escape(v.toString())}\""
    }

    private fun escape(s: String) = buildString {
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\t' -> append("\\t")
            c == '\r' -> append("\\r")
            c < ' ' || c == '\u007f' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }

    /** Splits [lines] into entries. Not [strict], a malformed line is kept as plain text. */
    private fun parse(lines: List<String>, strict: Boolean): List<Entry> {
        val out = ArrayList<Entry>()
        var i = 0
        while (i < lines.size) {
            val first = i
            try {
                // For a multi-line array, last points past the start row, so i jumps there and the
                // i++ below moves on to the row after the array.
                out += parseLine(lines, i).also { i = it.last }
            } catch (e: ParseError) {
                if (strict) throw e
                // Only the first row is kept as text. Any following rows of a broken array are
                // parsed as separate lines.
                out += Entry(null, null, null, first, first)
                i = first
            }
            i++
        }
        return out
    }

    private fun parseLine(lines: List<String>, row: Int): Entry {
        val t = lines[row].trim()
        if (t.isEmpty() || t.startsWith("#")) return Entry(null, null, null, row, row)
        if (t.startsWith("[")) {
            val h = t.substringBefore('#').trim()
            // The brackets are stripped twice, so a "[[x]]" header is treated as a plain table
            // named x.
            val name = h.removePrefix("[").removePrefix("[").removeSuffix("]").removeSuffix("]").trim()
            if (!h.endsWith("]") || name.isEmpty()) throw ParseError(row + 1, "invalid table header")
            return Entry(null, name.trim('"'), null, row, row)
        }
        // The key is everything before the first '='.
        val eq = t.indexOf('=')
        if (eq < 0) throw ParseError(row + 1, "expected key = value")
        val rawKey = t.substring(0, eq).trim()
        val key = when {
            BARE_KEY.matches(rawKey) -> rawKey
            rawKey.length >= 2 && rawKey.first() == '"' && rawKey.last() == '"' -> rawKey.substring(1, rawKey.length - 1)
            else -> throw ParseError(row + 1, "invalid key")
        }
        val text = t.substring(eq + 1).trim()
        if (text.isEmpty()) throw ParseError(row + 1, "missing value")
        return when (text[0]) {
            '"', '\'' -> {
                val (s, end) = string(text, row)
                // Only a comment may follow the closing quote; anything else is an error.
                rest(text.substring(end), row)
                Entry(key, null, Value.Str(s), row, row)
            }
            '[', '{' -> array(lines, row, text, key)
            else -> Entry(key, null, scalar(text.substringBefore('#').trim(), row), row, row)
        }
    }

    /** The string starting at text[0] and the index after its closing quote. */
    private fun string(text: String, row: Int): Pair<String, Int> {
        val q = text[0]
        // Triple quotes open a multi-line string, which is rejected.
        if (text.startsWith("$q$q$q")) throw ParseError(row + 1, "multi-line strings are not supported")
        val sb = StringBuilder()
        var j = 1
        while (j < text.length) {
            val c = text[j]
            // Returns the index just after the quote: for "\"ab\" # c" the result is ("ab", 4).
            if (c == q) return sb.toString() to j + 1
            // Only basic (") strings have escapes. A literal (') string runs unchanged up to the
            // next single quote.
            if (c == '\\' && q == '"') {
                // A backslash as the last character leaves the loop, which ends in "unterminated
                // string".
                val n = text.getOrNull(j + 1) ?: break
                j += 2
                when (n) {
                    'b' -> sb.append('\b'); 't' -> sb.append('\t'); 'n' -> sb.append('\n')
                    'f' -> sb.append('\u000c'); 'r' -> sb.append('\r')
                    '"' -> sb.append('"'); '\\' -> sb.append('\\')
                    'u', 'U' -> {
                        val len = if (n == 'u') 4 else 8
                        val code = text.substring(j, minOf(j + len, text.length)).toIntOrNull(16)
                        if (code == null || j + len > text.length) throw ParseError(row + 1, "invalid \\$n escape")
                        sb.appendCodePoint(code)
                        j += len
                    }
                    else -> throw ParseError(row + 1, "invalid escape \\$n")
                }
                continue
            }
            sb.append(c)
            j++
        }
        throw ParseError(row + 1, "unterminated string")
    }

    /** Only a comment may follow a value. */
    private fun rest(text: String, row: Int) {
        val r = text.trim()
        if (r.isNotEmpty() && !r.startsWith("#")) throw ParseError(row + 1, "unexpected text after value: $r")
    }

    private fun scalar(s: String, row: Int): Value {
        // The patterns are matched against the text with underscores; n without them is only used
        // to convert.
        val n = s.replace("_", "")
        return when {
            s == "true" -> Value.Bool(true)
            s == "false" -> Value.Bool(false)
            // A value that matches INT but does not fit a Long, such as 9223372036854775808, is
            // reported as out of range.
            INT.matches(s) -> Value.Num(n.toLongOrNull() ?: throw ParseError(row + 1, "integer out of range"))
            s.startsWith("0x") || s.startsWith("0o") || s.startsWith("0b") ->
                Value.Num(n.substring(2).toLongOrNull(when (s[1]) { 'x' -> 16; 'o' -> 8; else -> 2 })
                    ?: throw ParseError(row + 1, "invalid number $s"))
            FLOAT.matches(s) -> Value.Dbl(n.toDouble())
            s.trimStart('+', '-') == "inf" -> Value.Dbl(if (s.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY)
            s.trimStart('+', '-') == "nan" -> Value.Dbl(Double.NaN)
            else -> throw ParseError(row + 1, "invalid value $s")
        }
    }

    /** An array or inline table, which may run over several lines; comments are left out. */
    private fun array(lines: List<String>, row: Int, start: String, key: String): Entry {
        val sb = StringBuilder()
        // depth counts brackets and braces outside strings, and the value ends when depth drops
        // back to 0.
        var depth = 0
        var r = row
        var text = start
        while (true) {
            var j = 0
            while (j < text.length) {
                val c = text[j]
                when (c) {
                    '"', '\'' -> {
                        // A string is copied as written, quotes and escapes included, so any
                        // brackets inside it do not change depth.
                        val end = string(text.substring(j), r).second
                        sb.append(text, j, j + end)
                        j += end
                        continue
                    }
                    '#' -> break
                    '[', '{' -> depth++
                    ']', '}' -> depth--
                }
                sb.append(c)
                j++
                if (depth == 0) {
                    rest(text.substring(j), r)
                    return Entry(key, null, Value.Raw(sb.toString().trim()), row, r)
                }
            }
            r++
            if (r >= lines.size) throw ParseError(row + 1, "unterminated array")
            // Rows are joined with a newline, and a comment ends a row. So "[1, # x" followed by
            // "2]" gives Raw "[1, \n2]".
            sb.append('\n')
            text = lines[r]
        }
    }
}
