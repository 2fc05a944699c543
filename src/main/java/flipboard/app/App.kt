/*
 * Starts the shared services once per process and shows one feed item as an ad card. App.onCreate
 * builds ServiceHolder, which publishes itself as ServiceHolder.instance, and then
 * AppUsageManager. MainActivity later parses the Intent's JSON and binds it into a
 * FacebookAdItemView.
 */
package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.ads.NativeAd
import com.google.gson.Gson
import flipboard.gui.section.item.FacebookAdItemView
import flipboard.model.FeedItem
import flipboard.service.ServiceHolder
import flipboard.usage.AppUsageManager
import okhttp3.OkHttpClient

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceHolder(this)
        AppUsageManager(this, OkHttpClient())
    }
}

/** Shows the feed item that the launching Intent hands in as JSON (extra "item") as an ad card. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val item = Gson().fromJson(intent.getStringExtra("item"), FeedItem::class.java)
        // Gson skips @Transient fields, so the ad object is attached after parsing.
        item.facebookNativeAd = NativeAd()
        setContentView(FacebookAdItemView(this).apply { bind(null, item) })
    }
}
