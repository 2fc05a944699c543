/*
 * get loads res/raw/config.json through ServiceHolder.instance on first use, so ServiceHolder must
 * exist by then. It returns that same Config afterwards, so setting its vars changes what every
 * later caller sees.
 */
package flipboard.service

import com.google.gson.Gson
import flipboard.app.R

/** The settings that ship with the app in res/raw/config.json, read once. */
class Config(var UsageV2Host: String, var PerformanceUsageSample: Float)

object ConfigProvider {
    private var config: Config? = null

    fun get() = config ?: ServiceHolder.instance.context.resources.openRawResource(R.raw.config).reader().use { Gson().fromJson(it, Config::class.java) }.also { config = it }
}
