/*
 * Creates the process-wide services and publishes itself through the static instance once its init
 * runs. Properties initialise in declaration order. The preferences come first, because udid reads
 * them; on first run udid stores a random UUID there, which then stays the same across launches. A
 * default-network callback records the network type and emits NetworkAvailableEvent on
 * Streams.events. Account, app mode and content edition are plain mutable fields that callers
 * change at run time.
 */
package flipboard.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import flipboard.io.NetworkAvailableEvent
import rx.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/** The app's services, created by the Application at start. */
class ServiceHolder(val context: Context) {
    val sharedPreferences = context.getSharedPreferences("flipboard", Context.MODE_PRIVATE)
    val streams = Streams()
    val udid: String = sharedPreferences.getString("udid", null) ?: UUID.randomUUID().toString().also { sharedPreferences.edit().putString("udid", it).apply() }
    var isLoggedOut = true
    var account = Account(0)
    var appMode = AppMode.normal
    var contentEdition: ContentEdition? = null

    init {
        // Runs after the property initialisers above, so nothing they construct can yet read
        // instance.
        instance = this
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The callback runs on a ConnectivityManager thread, not the main thread.
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The type name is written before the event is emitted, so a subscriber that reads
                // networkType sees the new value.
                streams.networkType = connectivity.getNetworkInfo(network)?.typeName ?: "unknown"
                streams.events.onNext(NetworkAvailableEvent())
            }
        })
    }

    /** The version this install first ran as. */
    fun activatedVersion(): String = sharedPreferences.getString("activated_version", null)
        ?: context.packageManager.getPackageInfo(context.packageName, 0).versionName.also { sharedPreferences.edit().putString("activated_version", it).apply() }

    fun isItemSpacingEnabled() = sharedPreferences.getBoolean("item_spacing", false)

    companion object {
        const val FROM_BRIEFING_KEY = "from_briefing"
        const val REFERRING_CAMPAIGN_KEY = "referring_campaign"
        // Reading instance before any ServiceHolder is built throws
        // UninitializedPropertyAccessException.
        lateinit var instance: ServiceHolder

        // Renamed on the JVM because the getter of the instance property already has the signature
        // getInstance().
        @JvmName("holder")
        fun getInstance() = instance
    }
}

class Account(val userId: Int)

class ContentEdition(val locale: String?)

enum class AppMode(val value: String) { normal("normal") }

class Streams {
    val uploadCount = AtomicInteger()
    var networkType = "unknown"
    /**
     * A PublishSubject only delivers to current subscribers, so an event emitted before anyone
     * subscribes is lost.
     */
    val events = PublishSubject.create<Any>()
}
