/*
 * Parses awg-quick text into ordered sections of key/value entries and prints it back, dropping
 * comments and blank lines.
 */
package com.portal.wg.lite.config

import java.io.InputStream

/** A tunnel config in awg-quick form: named sections, each an ordered list of `Key = Value` entries. */
data class Config(private val sections: List<Pair<String, List<Pair<String, String>>>>) {

    /**
     * Each section ends in a newline, so joining with "\n" leaves one blank line between sections;
     * an empty section prints only its header.
     */
    fun toAwgQuickString(): String = sections.joinToString("\n") { (name, entries) ->
        "[$name]\n" + entries.joinToString("") { (key, value) -> "$key = $value\n" }
    }

    companion object {
        @JvmStatic
        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableList<Pair<String, String>>>>()
            stream.bufferedReader().forEachLine { raw ->
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) return@forEachLine
                // Text after the first '#' is already gone, so "[Peer] # note" still counts as a
                // header.
                if (line.startsWith("[") && line.endsWith("]")) {
                    sections.add(line.substring(1, line.length - 1).trim() to mutableListOf())
                    return@forEachLine
                }
                // With no '=' the blank default yields an empty key, which require rejects; the
                // value is everything after the first '=', so "a = b = c" gives key a, value "b =
                // c".
                val key = line.substringBefore('=', "").trim()
                require(key.isNotEmpty()) { "Not a section header or Key = Value: $raw" }
                // A repeated key is kept as a second entry, not merged.
                requireNotNull(sections.lastOrNull()) { "Entry outside any section: $raw" }
                    .second.add(key to line.substringAfter('=').trim())
            }
            return Config(sections)
        }
    }
}
