/*
 * Checks the app's usage manager against a local UsageServer that appends each upload body to a
 * temp file as one line. Robolectric creates the App, and with it ServiceHolder and
 * AppUsageManager, for each test. The test object then points the shared Config at the server and
 * lets every device into the sample. uploads() waits on the manager's executor, so all queued
 * cache and upload work has run before the received lines are read. The tests cover session
 * counters and ids, the common fields, offline caching and resending, and the sample gate.
 */
package flipboard.usage

import android.net.ConnectivityManager
import flipboard.experiments.SampleGate
import flipboard.service.Account
import flipboard.service.ConfigProvider
import flipboard.service.ContentEdition
import flipboard.service.ServiceHolder
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventAction.load
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import server.UsageServer
import java.io.File
import java.util.Calendar
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AppUsageManagerTest {
    /**
     * Only a free file name is needed; the file is deleted, so its absence means nothing was
     * received.
     */
    private val received = File.createTempFile("usage", ".jsonl").apply { delete() }
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.
     */
    private var server = UsageServer.start(0, received.toPath())
    private val holder = ServiceHolder.instance
    private val prefs = holder.sharedPreferences

    init {
        // ConfigProvider keeps one Config, so these values hold for every later reader in this
        // process.
        ConfigProvider.get().UsageV2Host = "http://127.0.0.1:${server.address.port}/usage"
        ConfigProvider.get().PerformanceUsageSample = 1f
    }

    @After
    fun stop() = server.stop(0)

    /** Waits until the cache and upload work handed to the manager so far is done. */
    private fun uploads(): List<String> {
        // One thread runs the tasks in order, so once this empty task finishes, everything queued
        // before it is done. That includes any POST, and the server writes the body before it
        // answers.
        AppUsageManager.instance.executor.submit {}.get()
        return if (received.exists()) received.readLines() else emptyList()
    }

    @Test
    fun updateSessionRaisesTheCountersAndMakesTheSessionId() {
        // The App start already counted one launch of this version.
        assertEquals(1, prefs.getInt("currentVersionLaunchCount", 0))
        prefs.edit().putInt("launchCount", 106).apply()
        AppUsageManager.instance.updateSession()
        assertEquals(107, prefs.getInt("launchCount", 0))
        assertEquals(2, prefs.getInt("currentVersionLaunchCount", 0))
        val now = Calendar.getInstance()
        // For example, on day 45 of a year ending in 24, with launch count 107 the expected id is
        // "24-045-07".
        assertEquals(String.format("%02d-%03d-07", now.get(Calendar.YEAR) % 100, now.get(Calendar.DAY_OF_YEAR)), AppUsageManager.instance.getSessionId())
    }

    @Test
    fun eventsCarryTheCommonData() {
        // Set before recording, so the first event carries these values.
        prefs.edit().putBoolean(ServiceHolder.FROM_BRIEFING_KEY, true).putString(ServiceHolder.REFERRING_CAMPAIGN_KEY, "spring").putString("content_guide_locale", "fr_FR").apply()
        holder.account = Account(42)
        // Recorded while logged out, so the first line must show user_id 0 even though the account
        // is 42.
        AppUsageManager.recordTimedEvent(load, "feed", "section/1", "partner", "item", "page", 1500)
        holder.isLoggedOut = false
        holder.contentEdition = ContentEdition("de_DE")
        prefs.edit().remove(ServiceHolder.REFERRING_CAMPAIGN_KEY).apply()
        AppUsageManager.recordEvent(load, "open")
        // Each submit queues its own upload after its append, so the two events arrive as two
        // lines, in order.
        val (loggedOut, loggedIn) = uploads()
        for (field in listOf(""""type":"feed"""", """"section_id":"section/1"""", """"time_spent":1500""", """"user_id":0""", """"udid":"${holder.udid}"""",
                """"prod_type":"android"""", """"ver":"4.1.6.4303"""", """"app_mode":"normal"""", """"activated_version":"4.1.6"""", """"from_briefing":true""",
                """"referring_campaign":"spring"""", """"content_guide_edition":"fr_FR"""", """"session_id":"""", """"network":"unknown"""")) {
            assertTrue(field, loggedOut.contains(field))
        }
        // Values are captured per event at submit: user 42, de_DE, and no referring_campaign key,
        // since null values are left out.
        assertTrue(loggedIn.contains(""""user_id":42""") && loggedIn.contains(""""content_guide_edition":"de_DE"""") && !loggedIn.contains("referring_campaign"))
    }

    @Test
    fun cachedEventsWaitForTheServerAndGoOutWhenTheNetworkComesUp() {
        val port = server.address.port
        // With the server down every upload fails with an IOException, so the events stay in the
        // cache.
        server.stop(0)
        AppUsageManager.recordEvent(load, "offline")
        val event = UsageEvent.create(load, UsageEvent.EventCategory.performance).apply { this["count"] = 2 }
        // This second event goes straight to the cache; its count 2 must come back as 2, not 2.0.
        AppUsageManager.addEventsToCache(AppUsageManager.instance, listOf(event))
        assertEquals(emptyList<String>(), uploads())
        assertEquals(0, holder.streams.uploadCount.get())

        // Same port, because UsageV2Host was fixed with it in init.
        server = UsageServer.start(port, received.toPath())
        // Fires the default-network callbacks that Robolectric recorded; the test expects this
        // path to lead to an upload.
        shadowOf(holder.context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // single() requires both cached events to arrive in one body. The regex rejects both 1.0
        // and 10.
        val sent = uploads().single()
        assertTrue(sent, sent.contains(""""type":"offline"""") && Regex(""""count":1[,}]""").containsMatchIn(sent) && sent.contains(""""count":2"""))
        // A second network event finds an empty cache, so no new line arrives.
        holder.streams.events.onNext(flipboard.io.NetworkAvailableEvent())
        assertEquals(1, uploads().size)
        assertEquals(0, holder.streams.uploadCount.get())
    }

    @Test
    fun performanceEventsAreSentOnlyFromSampledDevices() {
        // 0 admits no device.
        ConfigProvider.get().PerformanceUsageSample = 0f
        AppUsageManager.recordEvent(load, "none")
        assertEquals(0, uploads().size)
        ConfigProvider.get().PerformanceUsageSample = 0.5f
        AppUsageManager.recordEvent(load, "half")
        // Uses the same gate with seed 0 and 1000 groups, where 0.5 admits buckets 1..500.
        assertEquals(if (SampleGate.sample(0, holder.udid, 1000, 1, 500)) 1 else 0, uploads().size)
        ConfigProvider.get().PerformanceUsageSample = 3f
        // A share above 1 must still sample.
        assertTrue(AppUsageManager.shouldSample())
    }

    @Test
    fun sampleGateAdmitsAStableShareOfDevices() {
        val udids = List(4000) { UUID.randomUUID().toString() }
        val admitted = udids.count { SampleGate.sample(0, it, 1000, 1, 250) }
        // 250 of 1000 buckets over 4000 udids should admit about 1000; 800..1200 leaves room for
        // chance.
        assertTrue("$admitted", admitted in 800..1200)
        assertTrue(udids.all { SampleGate.sample(0, it, 1000, 1, 250) == SampleGate.sample(0, it, 1000, 1, 250) })
        // With low..high at 1..1000, every bucket is in range, so every device is admitted.
        assertTrue(udids.all { SampleGate.sample(0, it, 1000, 1, 1000) })
    }
}
