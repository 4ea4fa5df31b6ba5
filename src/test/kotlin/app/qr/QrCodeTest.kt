/*
 * Round-trips texts through QrCode.encode and ZXing's Decoder to check that the module grid is a
 * readable QR symbol.
 */
package app.qr

import com.google.zxing.DecodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Test

class QrCodeTest {
    /** Short, multi-block (16-bit length, version information) and non-ASCII texts read back unchanged. */
    @Test
    fun symbolsOfSmallAndLargeVersionsDecodeToTheirText() {
        for (text in listOf("pritabex://auth?authId=a1&s=x", "https://relay.example/join?secret=" + "k".repeat(400), "Grüße ✓")) {
            val modules = QrCode.encode(text)
            // modules is indexed [row][column] while BitMatrix.set takes (x, y), so x is the
            // column.
            val matrix = BitMatrix(modules.size).apply { for (y in modules.indices) for (x in modules.indices) if (modules[y][x]) set(x, y) }
            // The UTF-8 hint makes the decoder read the byte data as UTF-8, which the non-ASCII
            // text needs.
            assertEquals(text, Decoder().decode(matrix, mapOf(DecodeHintType.CHARACTER_SET to "UTF-8")).text)
        }
    }
}
