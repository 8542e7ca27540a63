/*
 * Turns a camera bitmap into the text of a QR code plus an integer box around it, or returns null
 * when no code can be read.
 */
package com.Lantaren

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.math.roundToInt

data class QrHit(val text: String, val box: Rect)

/** کد QR داخل عکس دوربین را می‌خواند؛ کادر، مراکز الگوهای یافتن کد را در بر می‌گیرد. */
fun decodeQr(bitmap: Bitmap): QrHit? {
    val w = bitmap.width
    val h = bitmap.height
    val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
    val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels)))
    /**
     * TRY_HARDER trades speed for accuracy. Any ReaderException, such as no code found or a failed
     * checksum, makes the function return null.
     */
    val result = try {
        QRCodeReader().decode(binary, mapOf(DecodeHintType.TRY_HARDER to true))
    } catch (e: ReaderException) {
        return null
    }
    /**
     * Example: points at (10.4, 20), (90, 20) and (10, 99.6) give Rect(10, 20, 90, 100) after
     * rounding.
     */
    val xs = result.resultPoints.map { it.x }
    val ys = result.resultPoints.map { it.y }
    return QrHit(result.text, Rect(xs.min().roundToInt(), ys.min().roundToInt(), xs.max().roundToInt(), ys.max().roundToInt()))
}
