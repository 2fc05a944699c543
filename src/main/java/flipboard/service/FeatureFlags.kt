/*
 * get returns the object itself, so a flag set through it is global for the process.
 */
package flipboard.service

object FeatureFlags {
    /** Off by default; a run turns it on with -DDisableFacebookMediaView=true. */
    var DisableFacebookMediaView = java.lang.Boolean.getBoolean("DisableFacebookMediaView")

    fun get() = this
}
