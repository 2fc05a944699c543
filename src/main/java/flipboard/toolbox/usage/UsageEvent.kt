/*
 * An event holds an action, a category and a mutable property map, keyed by enum name or by plain
 * string. submit needs UsageManager.instance to be set. The manager then adds the common data,
 * caches the event and uploads it.
 */
package flipboard.toolbox.usage

class UsageEvent(val action: EventAction, val category: EventCategory) {
    enum class ProductType { android }
    enum class EventAction { display, load }
    enum class EventCategory { performance }
    enum class CommonEventData { type, stream_id, section_id, partner_id, item_partner_id, url, time_spent }

    val properties = HashMap<String, Any?>()

    operator fun set(key: CommonEventData, value: Any?) = set(key.name, value)

    operator fun set(key: String, value: Any?) {
        properties[key] = value
    }

    /** Hands the event to the usage manager that the app created. */
    fun submit() = UsageManager.instance.submit(this)

    companion object {
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}
