/*
 * Checks that ClipboardCodec bundles round-trip and that malformed ones are refused. createBundle
 * strips script elements and event attributes from the HTML, and turns CRLF into LF in the text. A
 * rich bundle's bytes, placed behind the v1 text prefix, decode through RichClipboardCodec to an
 * equal bundle. A plain bundle decodes to null there. HTML that does not match the text, or a
 * bundle with one byte altered, throws ClipboardException.
 */
package app.clipboard.codec

import app.trust.ClipboardException
import app.trust.RichClipboardCodec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ClipboardCodecTest {
    @Test
    fun richBundleRoundTripsThroughTheRichClipboardValue() {
        val bundle = ClipboardCodec.createBundle("Hi\r\nthere", "<p>Hi</p><script>x()</script><p onclick=\"y\"><b>there</b></p>")
        assertEquals("<p>Hi</p><p><b>there</b></p>", bundle.richText)
        // RichClipboardCodec.decode takes Base64 of the prefix bytes followed by the bundle bytes,
        // so the test builds that value by hand.
        val value = Base64.getEncoder().encodeToString("pritabex-rich-clipboard-v1:".toByteArray() + bundle.copyBundleBytes())
        val decoded = RichClipboardCodec.decode(value)!!
        assertEquals("Hi\nthere", decoded.sourceLabel)
        assertEquals(bundle, decoded)
    }

    @Test
    fun plainBundleParsesBackAndIsNotRich() {
        val bytes = ClipboardCodec.createBundle("plain", null).copyBundleBytes()
        val parsed = ClipboardCodec.parseBundle(bytes)
        assertEquals("plain", parsed.sourceLabel)
        assertNull(parsed.richText)
        assertNull(RichClipboardCodec.decode(Base64.getEncoder().encodeToString("pritabex-rich-clipboard-v1:".toByteArray() + bytes)))
    }

    @Test
    fun htmlThatSaysSomethingElseThanTheTextIsRefused() {
        assertThrows(ClipboardException::class.java) { ClipboardCodec.createBundle("Hi", "<p>Bye</p>") }
        // After the byte at index 5 is overwritten, parseBundle must throw instead of returning a
        // bundle.
        val bytes = ClipboardCodec.createBundle("x", null).copyBundleBytes().also { it[5] = 2 }
        assertThrows(ClipboardException::class.java) { ClipboardCodec.parseBundle(bytes) }
    }
}
