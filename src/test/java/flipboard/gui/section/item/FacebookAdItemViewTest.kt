/*
 * Exercises the ad card under Robolectric, both through MainActivity and through direct bind
 * calls. It checks which views binding fills or hides, how the card registers its NativeAd with
 * attachment, and where measuring places the title, excerpt and button at several heights. Two
 * inputs drive it: full is the ad.json resource, and bare is an item with only a blank title, an
 * excerpt and a reason. Each direct bind gets a fresh FeedItem with a NativeAd attached by hand.
 * TextFit is also checked alone with worked numbers.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.ads.NativeAd
import com.google.gson.Gson
import flipboard.app.MainActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FeatureFlags
import flipboard.service.ServiceHolder
import flipboard.util.TextFit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FacebookAdItemViewTest {
    private val full = File("src/test/resources/ad.json").readText()
    /**
     * With no author, call to action or image, the card must fall back to the reason and hide the
     * rest.
     */
    private val bare = """{"refersTo": {"title": " ", "excerptText": "Only this", "reason": {"text": "Because you hike"}}}"""

    private fun launch(json: String): Activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("item", json)).setup().get()

    /**
     * The card is the only child that MainActivity put into the content frame.
     */
    private fun card(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FacebookAdItemView

    private fun item(json: String) = Gson().fromJson(json, FeedItem::class.java).apply { facebookNativeAd = NativeAd() }

    private fun View.child(id: Int) = findViewById<View>(id)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun measure(card: View, height: Int) {
        // The card is laid out at the origin with a fixed width of 1233 px, so child bounds can be
        // compared in card coordinates.
        card.measure(MeasureSpec.makeMeasureSpec(1233, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        card.layout(0, 0, 1233, height)
    }

    @Test
    fun bindFillsTheCardHidesWhatIsEmptyAndPicksTheMediaView() {
        val card = card(launch(full))
        // With an author present, the expected promoted line joins a label and the author with " ·
        // ".
        assertEquals("SPONSORED · Peak Outfitters", card.text(R.id.item_facebook_ad_promoted_text))
        assertEquals("Trail shoes, half off", card.text(R.id.item_facebook_ad_title))
        assertEquals("Shop now", card.text(R.id.item_facebook_ad_call_to_action))
        // With the flag off, the ad's media view shows and the post image is hidden.
        assertEquals(View.VISIBLE, card.child(R.id.ad_facebook_media).visibility)
        assertEquals(View.GONE, card.child(R.id.item_post_image).visibility)

        // Rebinding the same card must clear what the previous bind showed.
        card.bind(null, item(bare))
        assertEquals("Because you hike", card.text(R.id.item_facebook_ad_promoted_text))
        // The title " " strips to an empty string and counts as absent, so it is hidden along with
        // the absent call to action, media and AdChoices.
        for (id in listOf(R.id.item_facebook_ad_title, R.id.item_facebook_ad_call_to_action, R.id.mediaLayout, R.id.ad_choices_container)) {
            assertEquals(View.GONE, card.child(id).visibility)
        }
        measure(card, 2193)
        // With the title gone, the promoted text moves up to the top padding, since a GONE child
        // takes no room.
        assertEquals(card.paddingTop, card.child(R.id.item_facebook_ad_promoted_text).top)

        // FeatureFlags is one object for the whole process, so the finally block resets it for the
        // tests that follow.
        FeatureFlags.get().DisableFacebookMediaView = true
        try {
            card.bind(null, item(full))
            // The second bind checks that binding replaces the AdChoices view rather than adding
            // another; see the childCount check below.
            card.bind(null, item(full))
        } finally {
            FeatureFlags.get().DisableFacebookMediaView = false
        }
        // With the flag on, the card shows the item's image in the plain image view instead.
        assertEquals(View.VISIBLE, card.child(R.id.item_post_image).visibility)
        assertEquals(View.GONE, card.child(R.id.ad_facebook_media).visibility)
        assertEquals(1, card.findViewById<ViewGroup>(R.id.ad_choices_container).childCount)
    }

    @Test
    fun registersTheAdOnceWhenBoundAndAttachedAndUnregistersOnDetach() {
        val activity = launch(full)
        val item = item(full)
        // Built without a parent, so it starts detached.
        val card = FacebookAdItemView(activity)
        card.bind(null, item)
        // Bound but not attached: nothing is registered yet. registered counts live registrations.
        assertEquals(0, item.facebookNativeAd!!.registered)
        activity.setContentView(card)
        card.bind(null, item)
        // Once attached and bound, the ad is registered exactly once, even though it was bound
        // twice.
        assertEquals(1, item.facebookNativeAd!!.registered)
        (card.parent as ViewGroup).removeView(card)
        // Detaching unregisters the ad.
        assertEquals(0, item.facebookNativeAd!!.registered)
        activity.setContentView(card)
        // Attaching again registers the ad without a new bind.
        assertEquals(1, item.facebookNativeAd!!.registered)
        val other = item(full)
        card.bind(null, other)
        // Binding another item releases the old ad and registers the new one.
        assertEquals(0, item.facebookNativeAd!!.registered)
        assertEquals(1, other.facebookNativeAd!!.registered)
    }

    @Test
    fun measureStepsTheTitleDownAndPlacesTheExcerpt() {
        // Set before launch so the card sees item spacing when it is built; the padding check
        // below depends on it.
        ServiceHolder.instance.sharedPreferences.edit().putBoolean("item_spacing", true).apply()
        val activity = launch(full)
        val card = card(activity)
        val res = activity.resources
        val title = card.findViewById<TextView>(R.id.item_facebook_ad_title)
        val excerpt = card.child(R.id.item_facebook_ad_excerpt)
        val button = card.child(R.id.item_facebook_ad_call_to_action)
        assertEquals(res.getDimensionPixelSize(R.dimen.item_space_overflow), card.paddingBottom)

        // 2193 px is tall enough for the normal phone title size.
        measure(card, 2193)
        assertEquals(res.getDimension(R.dimen.section_post_title_normal_phone), title.textSize)
        // A 24 px gap separates the promoted text from the excerpt.
        assertEquals(card.child(R.id.item_facebook_ad_promoted_text).bottom, excerpt.top - 24)
        assertEquals(card.width - card.paddingRight, excerpt.right)
        // The call-to-action button rests on the bottom padding edge.
        assertEquals(card.height - card.paddingBottom, button.bottom)

        measure(card, 300)
        // At 300 px the excerpt ends where the button starts, so they sit side by side.
        assertEquals(button.left, excerpt.right)
        card.bind(null, item(bare))
        measure(card, 150)
        // At 150 px there is no room for the excerpt, so it is hidden.
        assertEquals(View.GONE, excerpt.visibility)

        // Twelve repeats make a title long enough that, at 1200 px, it must step down to the tiny
        // size.
        card.bind(null, item(full.replace("Trail shoes", "Trail shoes ".repeat(12))))
        measure(card, 1200)
        assertEquals(res.getDimension(R.dimen.section_post_title_tiny), title.textSize)

        card.bind(null, item(full.replace("\"original_width\": 1200", "\"original_width\": 0")))
        measure(card, 1200)
        // A zero original_width must still leave the media area with a positive height.
        assertTrue(card.child(R.id.mediaLayout).height > 0)
    }

    @Test
    fun textFitCountsLinesAndTheirHeight() {
        // 200 px at size 20 holds 20 glyphs a line; a line is 24 px high.
        assertTrue(TextFit.fits(200, 72, 60, 3, 20, 4f))
        // A 61st glyph needs a fourth line, past maxLines 3.
        assertFalse(TextFit.fits(200, 72, 61, 3, 20, 4f))
        // Three lines need 72 px, one more than given.
        assertFalse(TextFit.fits(200, 71, 60, 3, 20, 4f))
        // 5 px is under half a glyph, yet the floor of one glyph per line lets a single glyph fit
        // in 24 px.
        assertTrue(TextFit.fits(5, 24, 1, 1, 20, 4f))
    }
}
