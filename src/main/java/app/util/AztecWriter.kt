/*
 * Builds an Aztec barcode bit matrix from a string and scales it onto a canvas of at least 200 by
 * 200. It reads optional character-set, error-correction and layer hints, encodes the bytes, then
 * enlarges each module by one whole-number factor and centres the result. A companion helper maps
 * one-letter status codes to a label and a drawable resource id.
 */
package app.util

import com.google.zxing.aztec.encoder.Encoder
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.synera.cards.client.R
import kotlin.Pair as Pair2
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.EnumMap

class AztecWriter {

    companion object {
        // Status code
        fun statusLabel(status: String): Pair2<String, Int> {
            // Matching is exact and case-sensitive, so any other code, lowercase included, gives
            // an empty label and -1 instead of a resource id.
            return when(status) {
                "A" -> Pair2("Approved",     R.drawable.ic_correct_circle_green)
                "W" -> Pair2("Wait",         R.drawable.ic_info_circle_orange)
                "R" -> Pair2("Reject",       R.drawable.ic_minus_circle_red)
                "C" -> Pair2("Cancel",       R.drawable.ic_minus_circle_gray)
                else -> Pair2("",             -1)
            }
        }
    }

    fun encode(contents: String?, format: BarcodeFormat?, hints: EnumMap<EncodeHintType,*>): BitMatrix {
        var encoding = StandardCharsets.ISO_8859_1
        var eccPercent = 33
        var layersAndCompact = 0

        if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
            encoding = Charset.forName(hints[EncodeHintType.CHARACTER_SET]!!.toString())
        }
        // Hint values are read through toString and parsed as Int, so a non-numeric value throws
        // NumberFormatException before the format check below.
        if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
            eccPercent = hints[EncodeHintType.ERROR_CORRECTION]!!.toString().toInt()
        }
        if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
            layersAndCompact = hints[EncodeHintType.AZTEC_LAYERS]!!.toString().toInt()
        }
        require (format == BarcodeFormat.AZTEC) {
            "Can only encode AZTEC, but got $format"
        }

        // A null contents throws NullPointerException here, after the format has been checked.
        val code    = Encoder.encode(contents!!.toByteArray(encoding), eccPercent, layersAndCompact)
        val matrix  = code.matrix ?: throw IllegalStateException()
        val inputW  = matrix.width
        val inputH  = matrix.height
        val outputW = maxOf(200, inputW) // resize contents
        val outputH = maxOf(200, inputH) // resize contents
        // Integer division gives the largest factor that still fits; a grid of 200 or more modules
        // gets a step of 1 and keeps its own size.
        val stepX   = outputW / inputW
        val stepY   = outputH / inputH

        // Resize input contents to fixed size and centered
        val minStep = minOf(stepX, stepY)
        // For a 23-module grid the step is 200 / 23 = 8, so the code spans 184 pixels and the
        // padding is (200 - 184) / 2 = 8 on each side.
        val leftPad = (outputW - inputW * minStep) / 2
        var startY  = (outputH - inputH * minStep) / 2

        val output = BitMatrix(outputW, outputH)
        for (inputY in 0 until inputH) {
            var startX = leftPad
            for (inputX in 0 until inputW) {
                if (matrix[inputX, inputY]) {
                    // Each dark module becomes a filled minStep-by-minStep square, and light
                    // modules stay clear.
                    output.setRegion(startX, startY, minStep, minStep)
                }
                startX += minStep
            }
            startY += minStep
        }
        return output
    }
}
