/*
 * Reports app usage and performance events by filling in the device, user, session and network
 * fields that the UsageManager base class asks for, and converts events to and from strings and
 * streams through EventSerializer. Construction stores the object as the companion instance, runs
 * updateSession once, schedules a daily timer that runs it again, and subscribes to
 * network-available events. The launch counters live in shared preferences, and the sessionId
 * field is written by both the constructor and the timer thread. The companion's record methods
 * check each performance event against a configured sample rate before submitting it.
 */
package flipboard.usage

import android.content.Context
import android.telephony.TelephonyManager

import flipboard.experiments.ExperimentRegistry
import flipboard.experiments.SampleGate
import flipboard.serialization.EventConverter
import flipboard.serialization.EventSerializer
import flipboard.io.NetworkAvailableEvent
import flipboard.service.ConfigProvider
import flipboard.service.ServiceHolder
import flipboard.toolbox.MathUtils
import flipboard.toolbox.Strings
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager

import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import okhttp3.OkHttpClient

class AppUsageManager(appContext: Context, httpClient: OkHttpClient) : UsageManager(appContext, httpClient) {
    /**
     * Built on the first getVersion call from fixed build values, then reused.
     */
    private val appVersion: String by lazy {
        UsageManager.constructAppVersionString("4.1.6", 4303, false, false)
    }

    /**
     * Set first during construction and then by each daily timer run; getSessionId reads it.
     */
    private var sessionId: String? = null

    init {
        // Assigned first in init, so code that reads the companion instance finds this object even
        // while the rest of init runs.
        instance = this
        val calendar = Calendar.getInstance()
        // Roughly the number of milliseconds until midnight.
        val firstTime = 24 * 3600 * 1000 - (calendar.get(Calendar.HOUR_OF_DAY) * 3600 * 1000.toLong() + calendar.get(Calendar.MINUTE) * 60 * 1000.toLong() + 60 * 1000)
        // At 22:30, firstTime is 86,400,000 − (79,200,000 + 1,800,000 + 60,000) = 5,340,000 ms.
        // Seconds are ignored, so the first run lands about a minute before midnight, and later
        // runs follow every 24 hours.
        val timer = Timer("usage")
        timer.schedule(object : TimerTask() {
            override fun run() {
                updateSession()
            }
        }, firstTime, 24 * 3600 * 1000.toLong())
        // Also runs right away, so a session id exists before the first timer run.
        updateSession()

        // Each NetworkAvailableEvent on the shared stream calls the base class's
        // networkBecameAvailable.
        ServiceHolder.getInstance().streams.events.asObservable().filter{it is NetworkAvailableEvent}.subscribe{ this.networkBecameAvailable() }
    }

    /**
     * Every call counts as a launch, including the timer runs, so both counters also grow once a
     * day. The id is the two-digit year, the three-digit day of year and the launch count modulo
     * 100. For example, day 7 with launch count 123 gives 007 and 23, the same last part as launch
     * count 23.
     */
    fun updateSession() {
        val sharedPreferences = ServiceHolder.getInstance().sharedPreferences
        var launchCount = sharedPreferences.getInt("launchCount", 0)
        var currentVersionLaunchCount = sharedPreferences.getInt("currentVersionLaunchCount", 0)
        // Pre-increment stores the new values. Because apply writes asynchronously, the id below
        // uses the local count instead of reading preferences again.
        sharedPreferences.edit().putInt("launchCount", ++launchCount).putInt("currentVersionLaunchCount", ++currentVersionLaunchCount).apply()
        val calendar = Calendar.getInstance()
        sessionId = Strings.format("%02d-%03d-%02d", calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.DAY_OF_YEAR), launchCount % 100)
    }

    override fun getSessionId(): String? {
        return sessionId
    }

    /**
     * Pairs with finishedUpload on the shared counter, so each started upload must be matched by a
     * finish.
     */
    override fun startingUpload() {
        ServiceHolder.getInstance().streams.uploadCount.incrementAndGet()
    }

    override fun finishedUpload() {
        ServiceHolder.getInstance().streams.uploadCount.decrementAndGet()
    }

    override fun serialize(usageEvent: Any): String {
        return EventSerializer.serialize(usageEvent)
    }

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        return EventSerializer.serialize(usageEvent, outputStream)
    }

    /**
     * Deserializes a list of UsageEvent and then passes it through EventConverter before returning
     * it.
     */
    override fun readValues(inputStream: InputStream): List<UsageEvent>? {
        return EventConverter.convert(EventSerializer.deserializeList(inputStream, UsageEvent::class.java))
    }

    override fun getProductType(): UsageEvent.ProductType {
        return UsageEvent.ProductType.android
    }

    override fun getUdid(): String {
        return ServiceHolder.getInstance().udid
    }

    override fun getUserId(): Long {
        // Logged-out users are reported as 0, and account is not touched.
        return if (ServiceHolder.getInstance().isLoggedOut) 0 else ServiceHolder.getInstance().account.userId.toLong()
    }

    override fun getVersion(): String {
        return appVersion
    }

    override fun getAppMode(): String {
        return ServiceHolder.getInstance().appMode.value
    }

    override fun getActivatedVersion(): String {
        return ServiceHolder.getInstance().activatedVersion()
    }

    override fun getRunningExperiments(): String {
        return ExperimentRegistry.runningExperiments()
    }

    override fun isChina(): Boolean {
        return false
    }

    override fun getFromBriefing(): Boolean? {
        val sharedPreferences = ServiceHolder.getInstance().sharedPreferences
        // Returns true or null and never false, so the field is omitted unless the flag is set.
        return if (sharedPreferences.getBoolean(ServiceHolder.FROM_BRIEFING_KEY, false)) true else null
    }

    override fun getReferringCampaign(): String? {
        return ServiceHolder.getInstance().sharedPreferences.getString(ServiceHolder.REFERRING_CAMPAIGN_KEY, null)
    }

    /**
     * Prefers the content edition's locale, falls back to the stored content_guide_locale, and
     * returns null when neither is set.
     */
    override fun getContentGuideEdition(): String? {
        var locale: String? = null
        val edition = ServiceHolder.getInstance().contentEdition
        if (edition != null) {
            locale = edition.locale
        }
        if (locale == null) {
            locale = ServiceHolder.getInstance().sharedPreferences.getString("content_guide_locale", null)
        }
        return locale
    }

    override fun getUsageUrl(): String {
        return ConfigProvider.get().UsageV2Host
    }

    override fun getNetworkOperatorName(): String {
        val tel = ServiceHolder.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tel.networkOperatorName
    }

    override fun getNetwork(): String {
        return ServiceHolder.getInstance().streams.networkType
    }

    companion object {
        lateinit var instance: AppUsageManager

        /**
         * Config values are clamped to the range 0 to 1, so 1.7 becomes 1.0 and -0.2 becomes 0.0.
         */
        private fun getSampleRate(): Float {
            // Beta builds report every performance event.
            return if ("store" == "play-beta")
                1.0f
            else
                MathUtils.clamp(
                    ConfigProvider.get().PerformanceUsageSample,
                    0.0f,
                    1.0f,
                )
        }

        // Decides by device id whether this device falls within the sample rate.
        fun shouldSample(): Boolean {
            val perfUsageSample = getSampleRate()
            // The extreme rates decide the result without consulting SampleGate.
            if (perfUsageSample == 0.0f) {
                return false
            }
            if (perfUsageSample == 1.0f) {
                return true
            }

            val min = 0
            val max = 1000
            // A rate of 0.25 gives a cap of 250 out of a range of 1000. Truncation turns a rate of
            // 0.0009 into a cap of 0 even though the rate is nonzero.
            val capValue = (perfUsageSample * max).toInt()
            return SampleGate.sample(
                0,
                ServiceHolder.getInstance().udid,
                max - min,
                1,
                capValue,
            )
        }

        @JvmStatic
        fun recordEvent(action: UsageEvent.EventAction, metricName: String?) {
            // shouldSample and the later getSampleRate call each read the config separately.
            val sample = shouldSample()
            if (sample) {
                val usageEvent = UsageEvent.create(action, UsageEvent.EventCategory.performance)
                usageEvent[UsageEvent.CommonEventData.type] = metricName
                // Each sampled event carries a count of 1 together with the rate it was sampled
                // at.
                usageEvent["count"] = 1
                usageEvent["sample_rate"] = getSampleRate()
                usageEvent.submit()
            }
        }

        @JvmStatic
        fun recordTimedEvent(action: UsageEvent.EventAction,
                             metricName: String?,
                             sectionIdentifier: String?,
                             partnerId: String?,
                             contentId: String?,
                             pageId: String?,
                             timeSpent: Long) {
            if (shouldSample()) {
                val usageEvent = UsageEvent.create(action, UsageEvent.EventCategory.performance)
                usageEvent[UsageEvent.CommonEventData.type] = metricName
                // stream_id is written explicitly as null, unlike the other fields, which come
                // from the parameters.
                usageEvent[UsageEvent.CommonEventData.stream_id] = null
                usageEvent[UsageEvent.CommonEventData.section_id] = sectionIdentifier
                usageEvent[UsageEvent.CommonEventData.partner_id] = partnerId
                usageEvent[UsageEvent.CommonEventData.item_partner_id] = contentId
                usageEvent[UsageEvent.CommonEventData.url] = pageId
                usageEvent[UsageEvent.CommonEventData.time_spent] = timeSpent
                usageEvent["sample_rate"] = getSampleRate()
                usageEvent["count"] = 1
                usageEvent.submit()
            }
        }

        /**
         * Lets Java callers hand events to a given manager's cache through a static call.
         */
        @JvmStatic
        fun addEventsToCache(usageManager: AppUsageManager, events: List<UsageEvent>) {
            usageManager.addToCache(events)
        }
    }
}
