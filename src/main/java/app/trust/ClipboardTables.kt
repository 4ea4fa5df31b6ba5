/*
 * Checks whether two clipboard texts hold the same table. Both texts have their newlines
 * normalized and go through the same single-pass parser, which turns tab-separated, optionally
 * quoted text into a list of rows of cells. The resulting grids are then compared: first by row
 * count, then by each row's cell count, and finally cell by cell after whitespace is collapsed.
 */
package app.trust

import app.clipboard.codec.ClipboardCodec

/** Whether a plain and a semantic clipboard table parse to the same rows and columns with equal normalized cells. */
object ClipboardTables {
    fun tablesMatch(plain: String, semantic: String): Boolean {
        val left = parseTable(ClipboardCodec.normalizeNewlines(plain))
        val right = parseTable(ClipboardCodec.normalizeNewlines(semantic))
        // Sizes are compared before indexing, so right[r] and right[r][c] can never go out of
        // bounds.
        if (left.size != right.size) return false
        for (r in left.indices) {
            if (left[r].size != right[r].size) return false
            for (c in left[r].indices) if (ClipboardCodec.collapseWhitespace(left[r][c]) != ClipboardCodec.collapseWhitespace(right[r][c])) return false
        }
        return true
    }

    /** Parses tab-separated rows with quoted cells; at most 8192 cells, 128 cells per row and 512 rows. */
    fun parseTable(text: String): ArrayList<ArrayList<String>> {
        val rows = ArrayList<ArrayList<String>>()
        var row = ArrayList<String>()
        var cell = StringBuilder()
        var quoted = false
        var inQuotes = false
        var i = 0
        var cellCount = 0
        // The counter includes empty cells. Resetting quoted lets the next cell open its own
        // quotes.
        fun endCell() { if (++cellCount > 8192 || row.size >= 128) throw ClipboardException("Clipboard table exceeds the cell/column limit."); row.add(cell.toString()); cell.setLength(0); quoted = false }
        // The pending cell is closed first, so "a\tb\n" yields a single row ["a","b"].
        fun endRow() { endCell(); if (rows.size >= 512) throw ClipboardException("Clipboard table exceeds the row limit."); rows.add(row); row = ArrayList() }
        while (i < text.length) {
            val ch = text[i]
            if (inQuotes) {
                if (ch == '"') {
                    // Inside quotes, a doubled quote is an escaped quote character, so the quoted
                    // text a""b gives the cell a"b.
                    if (i + 1 < text.length && text[i + 1] == '"') { cell.append('"'); i += 2; continue }
                    inQuotes = false; quoted = true
                } else cell.append(ch)
            } else if (ch == '\t') endCell()
            else if (ch == '\n') endRow()
            else if (quoted) throw ClipboardException("Malformed quoted clipboard table cell.")
            else if (ch == '"' && cell.isEmpty()) { inQuotes = true }
            else cell.append(ch)
            i++
        }
        if (inQuotes) throw ClipboardException("Unclosed quoted clipboard table cell.")
        // Empty text gives one row with one empty cell. Text ending in a newline gets no extra
        // empty row.
        if (text.isEmpty() || text.last() != '\n' || quoted || row.isNotEmpty() || cell.isNotEmpty()) endRow()
        return rows
    }
}
