/*
 * Small view helpers. There are lazy delegates that look up a child view or a dimension the first
 * time the property is read, text views that take sizes and insets as Ints, and a media group that
 * rebuilds its children as one ImageView per image.
 */
package flipboard.gui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.Image

/**
 * Reading the property before the view holds that id throws. Because lazy keeps no value after a
 * failure, the next read tries again.
 */
fun <V : View> View.bindView(id: Int) = lazy { findViewById<V>(id)!! }

fun View.bindDimen(id: Int) = lazy { resources.getDimensionPixelSize(id) }

open class FLTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun applyTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())
}

class FLStaticTextView(context: Context, attrs: AttributeSet?) : FLTextView(context, attrs) {
    /**
     * Keeps the current bottom padding.
     */
    fun setInsets(left: Int, top: Int, right: Int) = setPadding(left, top, right, paddingBottom)
}

/** Shows the images it is given; an image given by a local file URL loads from this device. */
class FLMediaViewGroup(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setImages(images: List<Image>, listener: OnClickListener?, tag: Any?) {
        removeAllViews()
        // Only the URL's path is used, so each image is read from this device's file system on the
        // calling thread. An unreadable file leaves a null bitmap and an empty ImageView.
        images.forEach { addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageBitmap(BitmapFactory.decodeFile(Uri.parse(it.url).path)) }) }
    }
}
