/*
 * Holds one feed item as Gson fills it from JSON, with the ad's own content nested in refersTo.
 * The vals start as null and Gson sets them by reflection. The stripped getters turn HTML into
 * trimmed plain text on every read.
 */
package flipboard.model

import android.text.Html
import com.facebook.ads.NativeAd

/** A feed item as the JSON gives it; an ad item's content is in refersTo. */
class FeedItem {
    val refersTo: FeedItem? = null
    val reason: Reason? = null
    val authorDisplayName: String? = null
    val title: String? = null
    val excerptText: String? = null
    val callToActionText: String? = null
    val image: Image? = null
    @Transient var facebookNativeAd: NativeAd? = null

    val strippedTitle get() = title?.let(::strip)
    val strippedExcerptText get() = excerptText?.let(::strip)
    val availableImage get() = image

    /**
     * For example, " <b>Hi</b> " gives "Hi", and an all-space title strips to an empty string.
     */
    private fun strip(html: String) = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()
}

class Reason(val text: String?)

class Image(val url: String, val original_width: Int, val original_height: Int)
