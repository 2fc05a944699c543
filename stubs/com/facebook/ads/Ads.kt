// Stand-in for the ad network's SDK (an ad service, not rebuilt here): only the members the app calls,
// each view a plain solid shape.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class NativeAd {
    /** How many views are registered for interaction now. */
    var registered = 0

    /**
     * Only counts here; the SDK's method wires the view for ad clicks.
     */
    fun registerViewForInteraction(view: View) {
        registered++
    }

    fun unregisterView() {
        registered--
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun setNativeAd(ad: NativeAd?) = setBackgroundColor(Color.rgb(59, 89, 152))
}

class AdChoicesView(context: Context, ad: NativeAd?) : View(context) {
    init {
        setBackgroundColor(Color.rgb(0, 172, 193))
    }
}
