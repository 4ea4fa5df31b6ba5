/*
 * Decoder header hook that forces software allocation and shrinks any image above 12 million
 * pixels to about that count, keeping its aspect ratio.
 */
package app.auth

import android.graphics.ImageDecoder
import kotlin.math.roundToInt
import kotlin.math.sqrt

private class ImageSizeLimiter : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        val sourcePixels = info.size.width.toLong() * info.size.height.toLong()

        // Downscale images above 12 megapixels, keeping the aspect ratio.
        if (sourcePixels > 12_000_000L) {
            // Example: 6000x4000 is 24M pixels, so scale is sqrt(0.5) ≈ 0.707, giving a target of
            // 4243x2828.
            val scale = sqrt(12_000_000.0 / sourcePixels)
            val width = (info.size.width * scale).roundToInt().coerceAtLeast(1)
            val height = (info.size.height * scale).roundToInt().coerceAtLeast(1)
            decoder.setTargetSize(width, height)
        }
    }
}
