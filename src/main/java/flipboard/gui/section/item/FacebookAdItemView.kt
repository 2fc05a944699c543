/*
 * Shows a Facebook native ad as a section item. `bind` takes a wrapper item and reads its
 * displayed content from `refersTo`. It fills the title, excerpt, sponsored line and
 * call-to-action, and picks either the app's image group or Facebook's `MediaView` based on a
 * feature flag. Two flags, `attachedToWindow` and `nativeAdRegistered`, make sure the ad is
 * registered for interaction at most once while attached and unregistered on detach or rebind.
 * `onMeasure` shrinks the title until it fits, sizes the media, and records `excerptGravity`,
 * which `onLayout` then uses to stack the children from the top.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.facebook.ads.AdChoicesView
import com.facebook.ads.MediaView
import flipboard.app.R
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.ItemLayoutView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FeatureFlags
import flipboard.service.Section
import flipboard.service.ServiceHolder
import flipboard.toolbox.Strings
import flipboard.util.TextFit
import flipboard.util.ViewUtil

class FacebookAdItemView(context: Context) : ItemLayoutView(context), SectionItem {

    private val titleView by bindView<FLTextView>(R.id.item_facebook_ad_title)
    private val excerptView by bindView<FLStaticTextView>(R.id.item_facebook_ad_excerpt)
    private val callToActionButton by bindView<FLTextView>(R.id.item_facebook_ad_call_to_action)
    private val promotedTextView by bindView<FLTextView>(R.id.item_facebook_ad_promoted_text)
    private val imageView by bindView<FLMediaViewGroup>(R.id.item_post_image)
    private val adChoicesContainer by bindView<FrameLayout>(R.id.ad_choices_container)
    private val facebookMediaView by bindView<MediaView>(R.id.ad_facebook_media)
    private val mediaLayout by bindView<FrameLayout>(R.id.mediaLayout)
    private val itemSpace by bindDimen(R.dimen.item_space)
    private val itemSpaceOverFlow by bindDimen(R.dimen.item_space_overflow)
    /**
     * Holds the wrapper that carries `facebookNativeAd`. The registration and unregistration calls
     * always go through this item, not through `contentItem`.
     */
    lateinit private var adItem: FeedItem
    /**
     * The item's `refersTo`, which supplies every displayed text and image. `onMeasure` reads it,
     * so `bind` must have set it before the first measure pass.
     */
    lateinit private var contentItem: FeedItem

    /**
     * Tracks window attachment so that `registerNativeAd` only registers a view that is actually
     * on screen.
     */
    private var attachedToWindow = false
    /**
     * Guards against registering twice and against unregistering an ad that was never registered.
     */
    private var nativeAdRegistered = false

    /**
     * Written by `onMeasure` and read by `onLayout`. It stays at `BOTTOM` until a measure pass
     * decides that the excerpt should share the footer row.
     */
    private var excerptGravity = Gravity.BOTTOM

    /**
     * Exposes the referred content rather than the ad wrapper.
     */
    override val item: FeedItem?
        get() = contentItem

    override val view: FacebookAdItemView
        get() = this

    init {
        View.inflate(context, R.layout.item_facebook_ad, this)
        if (ServiceHolder.instance.isItemSpacingEnabled()) {
            // The bottom inset uses the overflow dimension, so this is not uniform padding on all
            // four sides.
            setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverFlow)
        }
    }

    /**
     * A null item leaves the current binding and any registration untouched.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        item ?: return
        // Rebinding while attached releases the previous ad, so that the new one registers below.
        if (nativeAdRegistered) {
            adItem.facebookNativeAd?.unregisterView()
            nativeAdRegistered = false
        }
        adItem = item
        // When `refersTo` is null, `bind` returns after `adItem` has already been replaced, so the
        // new ad is not registered and the views keep their old content.
        contentItem = item.refersTo ?: return
        // Registers right away only if the view is already attached. Otherwise
        // `onAttachedToWindow` registers it later.
        registerNativeAd()
        val overrideTitle = contentItem.reason?.text

        val sponsoredText = resources.getString(R.string.sponsored_title).toUpperCase()

        // A reason text replaces the attribution entirely. Without one, the format string receives
        // the upper-cased sponsored label and the author's display name.
        val contentDescriptor = overrideTitle ?: Strings.format(context.getString(R.string.publisher_author_attribution_format), sponsoredText, contentItem.authorDisplayName)
        promotedTextView.setText(contentDescriptor)
        val strippedTitle = contentItem.strippedTitle
        if (!strippedTitle.isNullOrBlank()) {
            titleView.setText(strippedTitle)
            titleView.visibility = VISIBLE
        } else {
            titleView.visibility = GONE
        }
        val strippedExcerptText = contentItem.strippedExcerptText
        if (!strippedExcerptText.isNullOrBlank()) {
            excerptView.setText(strippedExcerptText)
            excerptView.visibility = VISIBLE
        } else {
            excerptView.visibility = GONE
        }
        excerptView.setInsets(0, 0, 0)
        val callToAction = contentItem.callToActionText
        if (!TextUtils.isEmpty(callToAction)) {
            callToActionButton.setText(callToAction)
            callToActionButton.visibility = View.VISIBLE
            callToActionButton.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
        } else {
            callToActionButton.visibility = View.GONE
        }
        val image = contentItem.availableImage
        // The media container's visibility depends only on whether an image exists, whichever of
        // the two media views ends up inside it.
        mediaLayout.visibility = if (image != null) VISIBLE else GONE

        // With the flag on, the app's image group shows the image and `MediaView` stays hidden.
        // With it off, `MediaView` gets the native ad and the image group stays hidden.
        if (FeatureFlags.get().DisableFacebookMediaView) {
            if (image != null) {
                imageView.visibility = VISIBLE
                imageView.setImages(listOf(image), null, null)
            } else {
                imageView.visibility = GONE
            }
            facebookMediaView.visibility = GONE
        } else {
            if (image != null) {
                facebookMediaView.visibility = VISIBLE
                facebookMediaView.setNativeAd(adItem.facebookNativeAd)
            } else {
                facebookMediaView.visibility = GONE
            }
            imageView.visibility = GONE
        }

        if (image != null) {
            val adChoicesView = AdChoicesView(context, adItem.facebookNativeAd)
            // Clearing the container first keeps it to one `AdChoicesView` when the same view is
            // bound again.
            adChoicesContainer.removeAllViews()
            adChoicesContainer.addView(adChoicesView)
            adChoicesContainer.visibility = VISIBLE
        } else {
            adChoicesContainer.visibility = GONE
        }
    }

    /**
     * Clicks are left to the native ad registration, so per-index listeners are ignored.
     */
    override fun setClickListener(index: Int, listener: View.OnClickListener?) {}
    override fun isItemHidden(position: Int): Boolean {
        return false
    }

    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
        registerNativeAd()
    }

    override fun onDetachedFromWindow() {
        // Unregisters before calling super, and resets the flag so that a later attach registers
        // again.
        attachedToWindow = false
        if (nativeAdRegistered) {
            adItem.facebookNativeAd?.unregisterView()
            nativeAdRegistered = false
        }
        super.onDetachedFromWindow()
    }

    private fun registerNativeAd() {
        if (attachedToWindow && !nativeAdRegistered) {
            adItem.facebookNativeAd?.registerViewForInteraction(this)
            nativeAdRegistered = true
        }
    }

    /**
     * Always reports the full size from the incoming specs. The children are fitted inside that
     * size, and the excerpt is hidden when there is no room for it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val width = widthSize - paddingLeft - paddingRight
        val height = heightSize - paddingTop - paddingBottom

        val density = ViewUtil.activity(this).resources.displayMetrics.density
        val widthDp = width / density
        val heightDp = height / density
        val length = titleView.text.length
        val image = contentItem.availableImage
        val imageWidth = image?.original_width ?: 0
        val imageHeight = image?.original_height ?: 0
        val mediaPara = mediaLayout.layoutParams as MarginLayoutParams
        // The footer button is measured first. Its height is then passed as used height when
        // measuring the promoted text, and both heights together form the fixed bottom content.
        measureChildView(callToActionButton, widthMeasureSpec, heightMeasureSpec)
        val footerHeight = measuredHeight(callToActionButton)
        measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, heightMeasureSpec, footerHeight)
        val contentHeight = footerHeight + measuredHeight(promotedTextView)
        var availableForTitle = height - contentHeight
        val titleStyle: Int
        // tighten the layout if we cannot meet the minimum size
        if (widthDp < 230 || heightDp < 130) {
            titleStyle = R.dimen.section_post_title_tiny
        } else if (heightDp < 370) {
            titleStyle = R.dimen.section_post_title_small_phone
        } else {
            titleStyle = R.dimen.section_post_title_normal_phone
        }
        var textSize = ViewUtil.activity(this).resources.getDimensionPixelSize(titleStyle)
        val titlePara = titleView.layoutParams as MarginLayoutParams
        val availableWidthForTitle = width - titlePara.leftMargin - titlePara.rightMargin
        var currentTitleStyle = titleStyle


        // This is the extra pixel height added per line by the multiplier and the extra spacing.
        // For example, a 40px text size with a 1.25 multiplier and 0 extra gives 40*1.25 + 0 - 40
        // = 10px.
        val lineSpacingExtra = textSize * titleView.lineSpacingMultiplier + titleView.lineSpacingExtra - textSize
        // Steps down from normal to small to tiny until the title's character count fits. The tiny
        // size is accepted without checking. The height tested here ignores the media, which is
        // measured afterwards from whatever height the title leaves.
        while (currentTitleStyle != R.dimen.section_post_title_tiny && !TextFit.fits(availableWidthForTitle, availableForTitle, length, titleView.maxLines, textSize, lineSpacingExtra)) {
            if (currentTitleStyle == R.dimen.section_post_title_normal_phone) {
                currentTitleStyle = R.dimen.section_post_title_small_phone
            } else if (currentTitleStyle == R.dimen.section_post_title_small_phone) {
                currentTitleStyle = R.dimen.section_post_title_tiny
            }
            textSize = ViewUtil.activity(this).resources.getDimensionPixelSize(currentTitleStyle)
        }

        // Applies the final size before measuring the title, so that its measured height reflects
        // the size that was chosen.
        titleView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.activity(this).resources.getDimensionPixelSize(currentTitleStyle))
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, contentHeight)
        var fixedHeight = contentHeight + measuredHeight(titleView)

        if (mediaLayout.visibility == View.VISIBLE) {
            // The media receives all height not used by the footer, promoted text and title, minus
            // its own margins.
            val imageMaxHeight = height - fixedHeight - mediaPara.topMargin - mediaPara.bottomMargin
            val imageMaxWidth = width - mediaPara.leftMargin - mediaPara.rightMargin
            // Scales the image to the full width while keeping its aspect ratio, then caps it at
            // the remaining height. For example, a 1200x800 image at width 1000 gives
            // 1000*800/1200 = 666 (integer division). An image of unknown (zero) width takes the
            // remaining height.
            val imageHeightForFullWidth = if (imageWidth > 0) imageMaxWidth * imageHeight / imageWidth else imageMaxHeight
            val targetHeight = Math.min(imageHeightForFullWidth, imageMaxHeight)
            mediaLayout.measure(MeasureSpec.makeMeasureSpec(imageMaxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY))
            fixedHeight += measuredHeight(mediaLayout)
        }

        if (excerptView.visibility == View.VISIBLE) {
            val excerptParams = excerptView.layoutParams as MarginLayoutParams
            // Reuses `availableForTitle` as the space left for the excerpt after its minimum lines
            // and top margin. The footer is excluded from that space, because the excerpt may
            // share the footer row.
            availableForTitle = height - (fixedHeight - footerHeight) - excerptView.lineHeight * excerptView.minLines - excerptParams.topMargin
            val availableDp = availableForTitle / density
            // With negative space, not even the minimum excerpt lines fit, so the excerpt is
            // hidden for this pass. The next `bind` shows it again.
            if (availableDp >= 0) {
                // decide whether the excerpt goes below the main content or shares the row with callToActionButton
                if (availableDp > 35) {
                    // More than 35dp spare puts the excerpt on its own rows above the bottom
                    // button.
                    excerptGravity = Gravity.BOTTOM
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, fixedHeight)
                } else {
                    excerptGravity = Gravity.CENTER_VERTICAL
                    // When the excerpt shares the row, the button's width counts as used width and
                    // the footer height is not counted as used height.
                    measureChildWithMargins(excerptView, widthMeasureSpec, usedWidth(callToActionButton), heightMeasureSpec, fixedHeight - footerHeight)
                }
            } else {
                excerptView.visibility = View.GONE
            }
        }
        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * Places the media, title and promoted text in that order from the top padding, each starting
     * below the previous one. The excerpt and the button then follow the `excerptGravity` chosen
     * during measure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val startW = paddingLeft
        val startH = paddingTop
        val endW = right - left - paddingRight
        val endH = bottom - top - paddingBottom

        var currentTop = startH
        currentTop += layoutHeight(mediaLayout, currentTop, startW, endW, Gravity.CENTER)
        currentTop += layoutHeight(titleView, currentTop, startW, endW, Gravity.START)
        currentTop += layoutHeight(promotedTextView, currentTop, startW, endW, Gravity.START)
        if (excerptGravity == Gravity.CENTER_VERTICAL) {
            // Shared row: the excerpt starts at the current top, and the button is centered
            // between the current top and the bottom edge, aligned to the right edge.
            layoutHeight(excerptView, currentTop, startW, usedWidth(excerptView), Gravity.START)
            layoutCentered(callToActionButton, endW, currentTop, endH, Gravity.CENTER)
        } else {
            layoutHeight(excerptView, currentTop, startW, endW, Gravity.START)
            // Separate rows: the excerpt sits below the promoted text, and the button is pinned to
            // the bottom-end corner.
            layoutBottom(callToActionButton, endH, startW, endW, Gravity.END)
        }
    }
}
