/*
 * sanitize works in two passes. First, a regex tokenizer drives a stack of open nodes that builds
 * a tree under a tag-less root. Then write walks that tree once to produce three things: escaped
 * HTML, the plain text the HTML reads as, and the cell texts of each table row. Text is
 * entity-decoded on the way in and escaped again on the way out, and this round trip is what makes
 * the spelling canonical. isConsistent then compares caller-supplied plain text against either
 * rendering.
 */
package app.trust

import app.clipboard.codec.ClipboardCodec

/**
 * Reduces clipboard HTML to a fixed set of formatting tags (links keep an http(s) or mailto href,
 * nothing else keeps attributes), in one canonical spelling, so sanitizing its own output returns
 * it unchanged. Script, style and head content is dropped.
 */
object HtmlClipboardUtil {
    /**
     * Tags outside this set are discarded, but their text stays with the enclosing kept element.
     */
    private val kept = setOf(
        "a", "b", "strong", "i", "em", "u", "s", "sub", "sup", "code", "pre", "span", "p", "div", "blockquote",
        "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "br", "table", "thead", "tbody", "tr", "td", "th",
    )
    /**
     * Content of these elements is skipped up to the first closing tag of the same name; the
     * self-closing form skips nothing.
     */
    private val dropped = setOf("script", "style", "head", "title", "template", "noscript")
    /**
     * These elements get a line break before and after in the plain text, so <p>a</p><p>b</p>
     * reads as "a", newline, "b", newline.
     */
    private val blocks = setOf("p", "div", "blockquote", "pre", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "table", "tr")
    /**
     * The alternatives, in order, are: a comment; a named tag, with groups for the slash, the name
     * and the attribute text; other markup such as a doctype; a text run; and a lone '<' that has
     * no '>', which is discarded.
     */
    private val token = Regex("<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|<[^>]*>|[^<]+|<", RegexOption.DOT_MATCHES_ALL)
    private val href = Regex("""href\s*=\s*("([^"]*)"|'([^']*)'|([^\s>]+))""", RegexOption.IGNORE_CASE)

    fun sanitize(html: String): SanitizedClipboardHtml {
        val root = Node(null)
        val open = ArrayList<Node>().apply { add(root) }
        var skipping: String? = null
        for (match in token.findAll(html)) {
            val name = match.groups[2]?.value?.lowercase()
            val closing = match.groups[1]?.value == "/"
            if (skipping != null) {
                if (closing && name == skipping) skipping = null
                continue
            }
            when {
                name == null && match.value.startsWith("<") -> Unit
                name == null -> open.last().children.add(Node(null, decodeEntities(match.value)))
                name in dropped -> if (!closing && !match.value.endsWith("/>")) skipping = name
                name !in kept -> Unit
                // Pops back through the nearest open element of that name. A closing tag with no
                // open match is ignored, because -1 fails the check and the tag-less root at index
                // 0 never matches a name.
                closing -> open.indexOfLast { it.tag == name }.takeIf { it > 0 }?.let { while (open.size > it) open.removeAt(open.lastIndex) }
                else -> {
                    val node = Node(name)
                    if (name == "a") {
                        // Takes the first non-empty of the three value groups, decodes its
                        // entities and trims it. The scheme test is case-sensitive, so any other
                        // scheme, or an upper-case one such as HTTP:, drops the href but keeps the
                        // link element.
                        href.find(match.groups[3]!!.value)?.groupValues?.drop(2)?.firstOrNull { it.isNotEmpty() }
                            ?.let(::decodeEntities)?.trim()
                            ?.takeIf { it.startsWith("https://") || it.startsWith("http://") || it.startsWith("mailto:") }
                            ?.let { node.attributes["href"] = it }
                    }
                    open.last().children.add(node)
                    // br is a void element, so it is never made a parent of later content.
                    if (name != "br") open.add(node)
                }
            }
        }
        val out = StringBuilder()
        val text = StringBuilder()
        val rows = ArrayList<List<String>>()
        root.children.forEach { write(it, out, text, rows) }
        val tabular = rows.takeIf { it.isNotEmpty() }?.joinToString("\n") { it.joinToString("\t") }
        return SanitizedClipboardHtml(out.toString(), text.toString(), tabular)
    }

    /** Whether [plainText] says what the sanitized HTML shows, as text or as a table. */
    fun isConsistent(plainText: String, sanitized: SanitizedClipboardHtml): Boolean =
        ClipboardCodec.collapseWhitespace(plainText) == ClipboardCodec.collapseWhitespace(sanitized.semanticPlainText) ||
            sanitized.tabularPlainText?.let { ClipboardTables.tablesMatch(plainText, it) } == true

    /**
     * Every kept element is written with its closing tag, even when the source left it open.
     */
    private fun write(node: Node, out: StringBuilder, text: StringBuilder, rows: MutableList<List<String>>) {
        val tag = node.tag
        if (tag == null) {
            out.append(escape(node.text.orEmpty()))
            text.append(node.text.orEmpty())
            return
        }
        out.append('<').append(tag)
        node.attributes["href"]?.let { out.append(" href=\"").append(escape(it)).append('"') }
        out.append('>')
        if (tag == "br") {
            text.append('\n')
            return
        }
        if (tag in blocks && text.isNotEmpty() && text.last() != '\n') text.append('\n')
        if (tag == "tr") {
            val cells = node.children.filter { it.tag == "td" || it.tag == "th" }
            // Each cell's text is rendered into its own builder, so row values hold only that
            // cell's text.
            rows.add(cells.map { cell -> StringBuilder().also { t -> cell.children.forEach { write(it, StringBuilder(), t, ArrayList()) } }.toString() })
        }
        node.children.forEachIndexed { index, child ->
            if ((child.tag == "td" || child.tag == "th") && index > 0) text.append('\t')
            write(child, out, text, rows)
        }
        out.append("</").append(tag).append('>')
        if (tag in blocks && text.isNotEmpty() && text.last() != '\n') text.append('\n')
    }

    /**
     * & is replaced first so that the entities added by the later replacements are not escaped a
     * second time.
     */
    private fun escape(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun decodeEntities(value: String): String =
        Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|amp|lt|gt|quot|apos|nbsp);").replace(value) {
            when (val entity = it.groupValues[1]) {
                "amp" -> "&"
                "lt" -> "<"
                "gt" -> ">"
                "quot" -> "\""
                "apos" -> "'"
                "nbsp" -> "\u00A0"
                else -> {
                    // At most 7 decimal or 6 hex digits keeps toInt within Int range. Zero or an
                    // invalid code point becomes U+FFFD. Entities outside this list stay literal
                    // and are written out as &amp;... by escape.
                    val code = if (entity[1] == 'x' || entity[1] == 'X') entity.substring(2).toInt(16) else entity.substring(1).toInt()
                    if (Character.isValidCodePoint(code) && code != 0) String(Character.toChars(code)) else "\uFFFD"
                }
            }
        }
}
