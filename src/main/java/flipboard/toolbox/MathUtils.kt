/*
 * Clamps value into min..max; when min is above max the result is max.
 */
package flipboard.toolbox

object MathUtils {
    fun clamp(value: Float, min: Float, max: Float) = Math.min(max, Math.max(min, value))
}
