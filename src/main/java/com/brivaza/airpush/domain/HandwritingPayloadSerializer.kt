/*
 * Turns a HandwritingDocument into a compact JSON string, appending each piece by hand. It writes
 * canvas size, a base pen width, a top-level colour, and three arrays in stroke order: strokes
 * holds flattened x,y pairs, colors holds one hex colour per stroke, and wpts holds per-point
 * widths. For two strokes with points (1,2),(3,4) and (5,6), strokes is [[1,2,3,4],[5,6]]. Only
 * numbers and hex strings are written inside quotes, so no escaping is done.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.HandwritingDocument
import java.util.Locale

object HandwritingPayloadSerializer {
    /**
     * Keeps the low 24 bits, dropping any alpha byte.
     */
    private const val RGB_MASK = 0x00FFFFFF
    private const val WHITE = 0x00FFFFFF

    fun serialize(document: HandwritingDocument): String =
        buildString {
            append("{\"v\":1,\"t\":\"handwrite\",\"w\":")
            append(document.canvasWidthPixels)
            append(",\"h\":")
            append(document.canvasHeightPixels)
            append(",\"pw\":")
            // A base width of 0 or less is written as 1.
            append(document.baseWidthPixels.coerceAtLeast(1))
            append(",\"color\":\"")
            // The top-level colour is the last stroke's colour, or WHITE when there are no
            // strokes.
            append(color(document.strokes.lastOrNull()?.colorRgb ?: WHITE))
            append("\",\"strokes\":[")
            // Each stroke becomes one flat array: x then y for each point, with no nesting per
            // point.
            document.strokes.forEachIndexed { strokeIndex, stroke ->
                if (strokeIndex > 0) append(',')
                append('[')
                stroke.points.forEachIndexed { pointIndex, point ->
                    if (pointIndex > 0) append(',')
                    append(point.xPixel)
                    append(',')
                    append(point.yPixel)
                }
                append(']')
            }
            append("],\"colors\":[")
            document.strokes.forEachIndexed { strokeIndex, stroke ->
                if (strokeIndex > 0) append(',')
                append('"')
                append(color(stroke.colorRgb))
                append('"')
            }
            append("],\"wpts\":[")
            document.strokes.forEachIndexed { strokeIndex, stroke ->
                if (strokeIndex > 0) append(',')
                append('[')
                stroke.points.forEachIndexed { pointIndex, point ->
                    if (pointIndex > 0) append(',')
                    // Each point width is at least 1, so a width of 0 becomes 1.
                    append(point.widthPixel.coerceAtLeast(1))
                }
                append(']')
            }
            append("]}")
        }

    /**
     * Example: 0xFF112233 masks to 0x112233 and formats as "#112233". Locale.US keeps the hex
     * digits uppercase ASCII whatever the device locale is.
     */
    private fun color(value: Int): String = String.format(Locale.US, "#%06X", value and RGB_MASK)
}
