/*
 * Turns whole-number property values, which Gson reads back from the cache as Double, into Long in
 * place, and returns the same list.
 */
package flipboard.serialization

import flipboard.toolbox.usage.UsageEvent

object EventConverter {
    /** Gson reads every JSON number back as a Double: whole numbers become Long again, so 1 is not sent as 1.0. */
    fun convert(events: List<UsageEvent>): List<UsageEvent> {
        // 2.0 becomes 2L and 2.5 stays as it is; NaN and the infinities fail the % 1 test and stay
        // Double.
        events.forEach { event -> event.properties.replaceAll { _, value -> if (value is Double && value % 1 == 0.0) value.toLong() else value } }
        return events
    }
}
