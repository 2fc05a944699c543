/*
 * Estimates whether text of a given length fits a box without measuring glyphs.
 */
package flipboard.util

object TextFit {
    /** Estimates a glyph as half the text size wide; a line is the text size plus the extra spacing. */
    fun fits(availableWidth: Int, availableHeight: Int, length: Int, maxLines: Int, textSize: Int, lineSpacingExtra: Float): Boolean {
        // The floor of one glyph per line covers a box narrower than half a glyph: width 5 at size
        // 20 still counts one glyph a line.
        val perLine = Math.max(1, availableWidth * 2 / textSize)
        // Ceiling division: 61 glyphs at 20 per line take 4 lines.
        val lines = (length + perLine - 1) / perLine
        return lines <= maxLines && lines * (textSize + lineSpacingExtra) <= availableHeight
    }
}
