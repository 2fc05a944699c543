/*
 * Walks ContextWrapper base contexts up from the view's context until it reaches an Activity. A
 * chain that ends without one throws ClassCastException.
 */
package flipboard.util

import android.app.Activity
import android.content.ContextWrapper
import android.view.View

object ViewUtil {
    fun activity(view: View): Activity {
        var context = view.context
        while (context !is Activity) context = (context as ContextWrapper).baseContext
        return context
    }
}
