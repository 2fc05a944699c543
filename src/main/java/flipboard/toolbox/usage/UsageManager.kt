/*
 * Sends usage events to a server through a subclass that supplies the device data, the
 * serialization and the URL. submit stamps the event, queues an append to the cache file and then
 * queues an upload. An upload reads the whole file, posts it as one JSON body, and deletes the
 * file on a 2xx answer. The constructor publishes the manager as the static instance.
 */
package flipboard.toolbox.usage

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors

/**
 * Adds the app's common data to each submitted event, keeps events in a cache file and uploads
 * the cache; events leave it only when the server accepts them. Cache and upload work runs in
 * order on one background thread.
 */
abstract class UsageManager(context: Context, private val httpClient: OkHttpClient) {
    internal val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds one JSON value per line, appended by serialize(event, stream) and read back by
     * readValues.
     */
    private val cache = File(context.filesDir, "usage_cache")

    init {
        // UsageEvent.submit reaches the manager through this; the manager built most recently
        // wins.
        instance = this
    }

    abstract fun getSessionId(): String?
    abstract fun startingUpload()
    abstract fun finishedUpload()
    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>?
    abstract fun getProductType(): UsageEvent.ProductType
    abstract fun getUdid(): String
    abstract fun getUserId(): Long
    abstract fun getVersion(): String
    abstract fun getAppMode(): String
    abstract fun getActivatedVersion(): String
    abstract fun getRunningExperiments(): String
    abstract fun isChina(): Boolean
    abstract fun getFromBriefing(): Boolean?
    abstract fun getReferringCampaign(): String?
    abstract fun getContentGuideEdition(): String?
    abstract fun getUsageUrl(): String
    abstract fun getNetworkOperatorName(): String
    abstract fun getNetwork(): String

    fun submit(event: UsageEvent) {
        // Each getter runs on the submitting thread, so the values are captured at submit time,
        // not at upload time.
        val common = mapOf(
            "prod_type" to getProductType(), "udid" to getUdid(), "user_id" to getUserId(), "ver" to getVersion(),
            "app_mode" to getAppMode(), "activated_version" to getActivatedVersion(), "experiments" to getRunningExperiments(),
            "from_briefing" to getFromBriefing(), "referring_campaign" to getReferringCampaign(),
            "content_guide_edition" to getContentGuideEdition(), "network_operator" to getNetworkOperatorName(),
            "network" to getNetwork(), "session_id" to getSessionId(),
        )
        // Null values are skipped, so such keys are left out rather than sent as null. Common keys
        // overwrite keys of the same name already set on the event.
        common.forEach { (key, value) -> if (value != null) event[key] = value }
        addToCache(listOf(event))
        upload()
    }

    fun addToCache(events: List<UsageEvent>) = executor.execute {
        // Opens in append mode, so a batch adds its values after what is already there. The file
        // is created if missing. An IOException here ends the task on the executor thread, and
        // submit does not see it.
        FileOutputStream(cache, true).use { out -> events.forEach { serialize(it, out) } }
    }

    /**
     * Queues an upload the same way submit does, so events held while offline leave once this is
     * called.
     */
    fun networkBecameAvailable() = upload()

    private fun upload() = executor.execute {
        // While startingUpload returns normally, finishedUpload always follows it, because the
        // finally block runs whatever the upload does.
        startingUpload()
        try {
            // File.length is 0 for a missing file, so a missing or empty cache skips the read. A
            // null or empty list from readValues also sends nothing and keeps the file.
            val events = if (cache.length() > 0) cache.inputStream().use { readValues(it) } else null
            if (!events.isNullOrEmpty()) {
                val body = serialize(events).toRequestBody("application/json".toMediaType())
                // Any non-2xx answer keeps the file. The executor runs one task at a time, so no
                // append can land between this read and the delete.
                httpClient.newCall(Request.Builder().url(getUsageUrl()).post(body).build()).execute().use { if (it.isSuccessful) cache.delete() }
            }
        } catch (e: IOException) {
            // The events stay in the cache for the next upload.
        } finally {
            finishedUpload()
        }
    }

    companion object {
        lateinit var instance: UsageManager

        /**
         * For example, ("4.1.6", 4303, false, false) gives "4.1.6.4303"; beta and debug add
         * "-beta" and then "-debug".
         */
        fun constructAppVersionString(name: String, code: Int, beta: Boolean, debug: Boolean) =
            "$name.$code" + (if (beta) "-beta" else "") + (if (debug) "-debug" else "")
    }
}
