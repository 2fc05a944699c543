/*
 * Formats with Locale.US, so numbers keep a dot and Latin digits on every device.
 */
package flipboard.toolbox

import java.util.Locale

object Strings {
    fun format(format: String, vararg args: Any?) = String.format(Locale.US, format, *args)
}
