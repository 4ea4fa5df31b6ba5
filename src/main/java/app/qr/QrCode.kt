/*
 * encode builds the bit stream (mode, length, bytes, terminator, padding) and packs it into
 * codewords; interleave splits them into the level's blocks and appends Reed-Solomon error
 * correction from rsDivisor, rsRemainder and gfMultiply. Symbol draws the function patterns into
 * its modules and isFunction grids, fills the free cells with codeword bits, tries all eight masks
 * and keeps the lowest penalty. Function patterns must be drawn first so placement and masking
 * skip them. bitmap renders encode's result at the default level.
 */
package app.qr

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Byte-mode QR code encoder over the [Version] block tables: picks the smallest version that holds
 * the text, adds Reed-Solomon error correction per block, interleaves the blocks, places them with
 * the function patterns and keeps the mask with the lowest penalty.
 */
object QrCode {
    /** Level index into [Version.ecBlockGroups] (L, M, Q, H) and its two format bits. */
    private val LEVEL_BITS = intArrayOf(1, 0, 3, 2)

    /** Dark modules of the symbol for [text] at error-correction [level] (0 = L … 3 = H), indexed [y][x]. */
    fun encode(text: String, level: Int = 1): Array<BooleanArray> {
        val data = text.toByteArray(Charsets.UTF_8)
        // The first version whose capacity fits 4 mode bits, the count field and 8 bits a byte
        // wins: 5 bytes need 4 + 8 + 40 = 52 bits; versions 10 and up pay 16 count bits.
        val version = (1..40).map { Version.forNumber(it) }.firstOrNull { v ->
            4 + (if (v.number <= 9) 8 else 16) + data.size * 8 <= dataCodewords(v, level) * 8
        } ?: throw IllegalArgumentException("Text too long for a QR code")
        val capacity = dataCodewords(version, level)
        val bits = ArrayList<Boolean>()
        fun put(value: Int, count: Int) { for (i in count - 1 downTo 0) bits.add((value ushr i) and 1 != 0) }
        put(4, 4)
        put(data.size, if (version.number <= 9) 8 else 16)
        data.forEach { put(it.toInt() and 0xFF, 8) }
        // Up to four zero terminator bits, fewer when capacity is reached, then zeros to the next
        // byte boundary; 52 + 4 = 56 bits needs none.
        put(0, minOf(4, capacity * 8 - bits.size))
        put(0, (8 - bits.size % 8) % 8)
        var pad = 0xEC
        // Pad codewords alternate 0xEC, 0x11, 0xEC, … because each step XORs with both values.
        while (bits.size < capacity * 8) { put(pad, 8); pad = pad xor 0xEC xor 0x11 }
        val codewords = IntArray(capacity) { i -> (0 until 8).fold(0) { acc, b -> (acc shl 1) or (if (bits[i * 8 + b]) 1 else 0) } }
        return Symbol(version.number, level, interleave(version, level, codewords)).modules
    }

    /** The symbol for [text] drawn black on white, [scale] pixels a module, with a four-module quiet zone. */
    fun bitmap(text: String, scale: Int): Bitmap {
        val modules = encode(text)
        // Four light modules on each side: a 21-module version 1 symbol at scale 10 is 290 pixels
        // square.
        val side = (modules.size + 8) * scale
        val pixels = IntArray(side * side) { Color.WHITE }
        for (y in modules.indices) for (x in modules.indices) if (modules[y][x]) {
            for (dy in 0 until scale) for (dx in 0 until scale) pixels[((y + 4) * scale + dy) * side + (x + 4) * scale + dx] = Color.BLACK
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }

    private fun dataCodewords(version: Version, level: Int) =
        version.ecBlockGroups[level].ecBlockGroups.sumOf { it.count * it.dataCodewords }

    /** Splits [data] into the level's blocks, appends each block's error correction and interleaves them. */
    private fun interleave(version: Version, level: Int, data: IntArray): IntArray {
        val ec = version.ecBlockGroups[level]
        val blocks = ArrayList<IntArray>()
        var offset = 0
        for (group in ec.ecBlockGroups) repeat(group.count) {
            blocks.add(data.copyOfRange(offset, offset + group.dataCodewords))
            offset += group.dataCodewords
        }
        val divisor = rsDivisor(ec.ecCodewordsPerBlock)
        val ecBlocks = blocks.map { rsRemainder(it, divisor) }
        val out = ArrayList<Int>(version.totalCodewords)
        // Data codewords are taken column by column across blocks; a shorter block is skipped once
        // used up, so blocks of 15 and 16 end b0[14], b1[14], b1[15]. Error-correction blocks all
        // have one length and follow.
        for (i in 0 until blocks.maxOf { it.size }) blocks.forEach { if (i < it.size) out.add(it[i]) }
        for (i in 0 until ec.ecCodewordsPerBlock) ecBlocks.forEach { out.add(it[i]) }
        return out.toIntArray()
    }

    private fun gfMultiply(x: Int, y: Int): Int {
        var z = 0
        for (i in 7 downTo 0) {
            // Multiplies in GF(256) bit by bit from y's top bit: z is doubled and reduced by 0x11D
            // when bit 7 overflows, then x is added when y's bit is set.
            z = (z shl 1) xor ((z ushr 7) * 0x11D)
            z = z xor ((y ushr i) and 1) * x
        }
        return z
    }

    private fun rsDivisor(degree: Int): IntArray {
        // Generator coefficients, highest degree first with the leading 1 implicit; starting from
        // the constant 1, it is multiplied by (x - root) for roots 1, 2, 4, … degree times.
        val result = IntArray(degree).also { it[degree - 1] = 1 }
        var root = 1
        repeat(degree) {
            for (j in result.indices) {
                result[j] = gfMultiply(result[j], root)
                if (j + 1 < result.size) result[j] = result[j] xor result[j + 1]
            }
            root = gfMultiply(root, 0x02)
        }
        return result
    }

    private fun rsRemainder(data: IntArray, divisor: IntArray): IntArray {
        val result = IntArray(divisor.size)
        for (b in data) {
            // Polynomial long division as a shift register: each data byte XORed with the leading
            // remainder term scales the divisor added into the shifted remainder.
            val factor = b xor result[0]
            System.arraycopy(result, 1, result, 0, result.size - 1)
            result[result.size - 1] = 0
            for (i in result.indices) result[i] = result[i] xor gfMultiply(divisor[i], factor)
        }
        return result
    }

    private class Symbol(val version: Int, val level: Int, codewords: IntArray) {
        val size = version * 4 + 17
        val modules = Array(size) { BooleanArray(size) }
        private val isFunction = Array(size) { BooleanArray(size) }

        init {
            drawFunctionPatterns()
            drawCodewords(codewords)
            var best = 0
            var bestPenalty = Int.MAX_VALUE
            // Each mask is applied, scored with its format bits, then undone by applying it again,
            // since it flips the same modules each time.
            for (mask in 0 until 8) {
                applyMask(mask)
                drawFormatBits(mask)
                val penalty = penalty()
                if (penalty < bestPenalty) { best = mask; bestPenalty = penalty }
                applyMask(mask)
            }
            applyMask(best)
            drawFormatBits(best)
        }

        private fun set(x: Int, y: Int, dark: Boolean) {
            modules[y][x] = dark
            isFunction[y][x] = true
        }

        private fun drawFunctionPatterns() {
            for (i in 0 until size) {
                set(6, i, i % 2 == 0)
                set(i, 6, i % 2 == 0)
            }
            drawFinder(3, 3); drawFinder(size - 4, 3); drawFinder(3, size - 4)
            val positions = alignmentPositions()
            val last = positions.size - 1
            for (i in positions.indices) for (j in positions.indices) {
                if ((i == 0 && j == 0) || (i == 0 && j == last) || (i == last && j == 0)) continue
                for (dy in -2..2) for (dx in -2..2) set(positions[i] + dx, positions[j] + dy, maxOf(Math.abs(dx), Math.abs(dy)) != 1)
            }
            // Reserves the format area with placeholder bits so codeword placement avoids it; the
            // real bits are written per mask.
            drawFormatBits(0)
            // Versions 7 and up carry 6 version bits with a 12-bit BCH remainder, written as two
            // 3-by-6 blocks beside the top-right and bottom-left finders.
            if (version >= 7) {
                var rem = version
                repeat(12) { rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25) }
                val bits = (version shl 12) or rem
                for (i in 0 until 18) {
                    val dark = (bits ushr i) and 1 != 0
                    set(size - 11 + i % 3, i / 3, dark)
                    set(i / 3, size - 11 + i % 3, dark)
                }
            }
        }

        private fun drawFinder(x: Int, y: Int) {
            for (dy in -4..4) for (dx in -4..4) {
                val xx = x + dx
                val yy = y + dy
                if (xx in 0 until size && yy in 0 until size) {
                    val dist = maxOf(Math.abs(dx), Math.abs(dy))
                    set(xx, yy, dist != 2 && dist != 4)
                }
            }
        }

        private fun alignmentPositions(): IntArray {
            if (version == 1) return IntArray(0)
            // Version 2 gives count 2, step 12 and positions 6, 18; version 7 gives count 3, step
            // 16 and positions 6, 22, 38. Version 32 alone uses step 26.
            val count = version / 7 + 2
            val step = if (version == 32) 26 else (version * 4 + count * 2 + 1) / (count * 2 - 2) * 2
            val result = IntArray(count)
            result[0] = 6
            var pos = size - 7
            for (i in count - 1 downTo 1) { result[i] = pos; pos -= step }
            return result
        }

        private fun drawFormatBits(mask: Int) {
            // Two level bits and three mask bits get a 10-bit BCH remainder, then the fixed XOR
            // mask: level index 1 with mask 0 gives data 0 and bits 0x5412.
            val data = (LEVEL_BITS[level] shl 3) or mask
            var rem = data
            repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
            val bits = ((data shl 10) or rem) xor 0x5412
            fun bit(i: Int) = (bits ushr i) and 1 != 0
            // The first copy wraps the top-left finder, skipping the timing row and column at
            // index 6; the second is split between row 8 at the top right and column 8 at the
            // bottom left.
            for (i in 0..5) set(8, i, bit(i))
            set(8, 7, bit(6)); set(8, 8, bit(7)); set(7, 8, bit(8))
            for (i in 9 until 15) set(14 - i, 8, bit(i))
            for (i in 0 until 8) set(size - 1 - i, 8, bit(i))
            for (i in 8 until 15) set(8, size - 15 + i, bit(i))
            set(8, size - 8, true)
        }

        private fun drawCodewords(codewords: IntArray) {
            var i = 0
            var right = size - 1
            while (right >= 1) {
                // Column 6 holds the vertical timing line, so the strip that would start there
                // moves one column left.
                if (right == 6) right = 5
                for (vert in 0 until size) for (j in 0..1) {
                    val x = right - j
                    // Direction alternates per two-column strip: in version 1 the strip at column
                    // 20 runs upward and the one at 18 downward.
                    val upward = (right + 1) and 2 == 0
                    val y = if (upward) size - 1 - vert else vert
                    if (!isFunction[y][x] && i < codewords.size * 8) {
                        modules[y][x] = (codewords[i ushr 3] ushr (7 - (i and 7))) and 1 != 0
                        i++
                    }
                }
                right -= 2
            }
        }

        private fun applyMask(mask: Int) {
            for (y in 0 until size) for (x in 0 until size) {
                val invert = when (mask) {
                    0 -> (x + y) % 2 == 0
                    1 -> y % 2 == 0
                    2 -> x % 3 == 0
                    3 -> (x + y) % 3 == 0
                    4 -> (x / 3 + y / 2) % 2 == 0
                    5 -> x * y % 2 + x * y % 3 == 0
                    6 -> (x * y % 2 + x * y % 3) % 2 == 0
                    else -> ((x + y) % 2 + x * y % 3) % 2 == 0
                }
                // Function modules are never masked, which keeps finders, timing and format bits
                // intact.
                if (invert && !isFunction[y][x]) modules[y][x] = !modules[y][x]
            }
        }

        /** The standard's four penalty rules: runs, 2x2 blocks, finder-like patterns and dark balance. */
        private fun penalty(): Int {
            var result = 0
            for (horizontal in listOf(true, false)) for (a in 0 until size) {
                val line = BooleanArray(size) { b -> if (horizontal) modules[a][b] else modules[b][a] }
                var run = 1
                for (b in 1..size) {
                    if (b < size && line[b] == line[b - 1]) run++ else {
                        // Rule 1: a run of five same-coloured modules adds 3 and each further
                        // module one more; the loop goes to size to close the final run.
                        if (run >= 5) result += run - 2
                        run = 1
                    }
                }
                for (b in 0..size - 7) {
                    if (line[b] && !line[b + 1] && line[b + 2] && line[b + 3] && line[b + 4] && !line[b + 5] && line[b + 6]) {
                        val lightBefore = (b - 4 until b).all { it < 0 || !line[it] }
                        val lightAfter = (b + 7 until b + 11).all { it >= size || !line[it] }
                        // Rule 3: a dark 1:1:3:1:1 pattern with four light modules on either side
                        // adds 40; modules outside the symbol count as light.
                        if (lightBefore || lightAfter) result += 40
                    }
                }
            }
            for (y in 0 until size - 1) for (x in 0 until size - 1) {
                val c = modules[y][x]
                if (c == modules[y][x + 1] && c == modules[y + 1][x] && c == modules[y + 1][x + 1]) result += 3
            }
            val dark = modules.sumOf { row -> row.count { it } }
            val total = size * size
            // Rule 4: the dark share's distance from 50%, in 5% units rounded up, minus one, times
            // 10; 260 dark of 441 modules gives ceil(790/441) - 1 = 1, so 10.
            result += ((Math.abs(dark * 20 - total * 10) + total - 1) / total - 1).coerceAtLeast(0) * 10
            return result
        }
    }
}
