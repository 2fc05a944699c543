/*
 * Gives feed cards helpers to measure children with their margins and to place each child inside a
 * band of the card, using Gravity within the band less the margins. Children must be measured
 * through measureChildView first, since every layout method reads measuredWidth and
 * measuredHeight. The heights that layoutHeight returns let the caller stack children downward. A
 * GONE child counts as zero size and is never laid out.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/** Base of the feed cards: children carry margins, and a GONE child takes no room. */
abstract class ItemLayoutView(context: Context) : ViewGroup(context) {

    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    /**
     * Passes 0 as used width and height, so each child may take the whole spec less the padding
     * and its own margins.
     */
    fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)

    fun measuredHeight(child: View): Int {
        // Needs MarginLayoutParams; the generate overrides supply them for inflated children and
        // for children added without params.
        val params = child.layoutParams as MarginLayoutParams
        return if (child.visibility == GONE) 0 else child.measuredHeight + params.topMargin + params.bottomMargin
    }

    fun usedWidth(child: View): Int {
        val params = child.layoutParams as MarginLayoutParams
        return if (child.visibility == GONE) 0 else child.measuredWidth + params.leftMargin + params.rightMargin
    }

    /** Lays the child out from top within left..right and returns the height it takes. */
    fun layoutHeight(child: View, top: Int, left: Int, right: Int, gravity: Int): Int {
        // The band is exactly the child's height with margins. For example, at top 100 a 40 px
        // child with 8 px margins gets band 100..156, sits at 108..148 and returns 56.
        place(child, gravity, left, top, right, top + measuredHeight(child))
        return measuredHeight(child)
    }

    /** Lays the child out against right, centred between top and bottom. */
    fun layoutCentered(child: View, right: Int, top: Int, bottom: Int, gravity: Int) = place(child, gravity, right - usedWidth(child), top, right, bottom)

    /**
     * The band ends at bottom and is exactly the child's height with margins, so vertical gravity
     * has no spare room to act on.
     */
    fun layoutBottom(child: View, bottom: Int, left: Int, right: Int, gravity: Int) = place(child, gravity, left, bottom - measuredHeight(child), right, bottom)

    private fun place(child: View, gravity: Int, left: Int, top: Int, right: Int, bottom: Int) {
        // A GONE child keeps its old bounds, while measuredHeight and usedWidth report it as 0.
        if (child.visibility == GONE) return
        val params = child.layoutParams as MarginLayoutParams
        val frame = Rect()
        val container = Rect(left + params.leftMargin, top + params.topMargin, right - params.rightMargin, bottom - params.bottomMargin)
        // Gravity.apply writes the child's final bounds into frame; passing layoutDirection
        // resolves START and END gravity for right-to-left layouts.
        Gravity.apply(gravity, child.measuredWidth, child.measuredHeight, container, frame, layoutDirection)
        child.layout(frame.left, frame.top, frame.right, frame.bottom)
    }
}
