/*
 * The contract for feed cards: bind hands in a nullable section and item, and the other members
 * expose the card's view and which parts it shows.
 */
package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

interface SectionItem {
    val item: FeedItem?
    val view: View
    fun bind(section: Section?, item: FeedItem?)
    fun setClickListener(index: Int, listener: View.OnClickListener?)
    fun isItemHidden(position: Int): Boolean
    fun isHeaderVisible(): Boolean
}
