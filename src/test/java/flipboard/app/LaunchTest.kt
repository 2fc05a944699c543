/*
 * Checks the start end to end under Robolectric. Robolectric creates the App before the activity,
 * so ServiceHolder.instance and its preferences are in place by the time setup() returns. The
 * card's title is then compared with the parsed item's stripped title. Without -Ditem the test
 * reads src/test/resources/ad.json.
 */
package flipboard.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.google.gson.Gson
import flipboard.model.FeedItem
import flipboard.service.ServiceHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start: launches the app with the feed item in -Ditem (JSON file) and writes a PNG of the screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun start() {
        val json = File(System.getProperty("item", "src/test/resources/ad.json")).readText()
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view has a size to draw into the bitmap.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("item", json)).setup().get()
        // The Application created the services: the usage manager opened its first session.
        assertSame(activity.application, ServiceHolder.instance.context)
        // Each Robolectric test starts with empty preferences, so 1 means exactly one launch was
        // counted during start.
        assertEquals(1, ServiceHolder.instance.sharedPreferences.getInt("launchCount", 0))
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
        // The title shown comes from refersTo, the ad's own content, not from the outer item.
        val item = Gson().fromJson(json, FeedItem::class.java).refersTo!!
        assertEquals(item.strippedTitle, activity.findViewById<TextView>(R.id.item_facebook_ad_title).text.toString())
    }
}
