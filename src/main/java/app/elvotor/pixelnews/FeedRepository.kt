/*
 * Loads the news feed, keeping the last good response body in an atomically written file. cached
 * reads that file and falls back to the bundled asset if reading or parsing throws. refresh tries
 * each address in order, sends that address's stored ETag as If-None-Match and answers a 304 from
 * the cache. On a 200 it saves the body and the new ETag before returning the parsed feed, and it
 * throws only after every address has failed.
 */
package app.elvotor.pixelnews

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class FeedRepository(private val context: Context) {
    private val file = AtomicFile(File(context.filesDir, "feed.json"))
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)

    fun cached(): NewsFeed = try { NewsFeed.parse(file.readFully().decodeToString()) }
        catch (error: Exception) { NewsFeed.parse(context.assets.open("feed.json").bufferedReader().use { it.readText() }) }

    fun refresh(): NewsFeed {
        val urls = listOf("https://feed-primary.example/v1/feed", "https://feed-mirror.example/v1/feed").distinct()
        var lastError: Exception? = null
        urls.forEach { address ->
            val connection = URL(address).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", "Pixelnews/0.1.0")
                prefs.getString(address, null)?.let { connection.setRequestProperty("If-None-Match", it) }
                // A 304 is accepted only while the feed file exists; otherwise the require below
                // fails and the next address is tried.
                if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && File(context.filesDir, "feed.json").exists())
                    return cached()
                require(connection.responseCode == HttpURLConnection.HTTP_OK) { "Feed returned ${connection.responseCode}" }
                // Read the body with a hard cap of 1,000,000 bytes
                val body = connection.inputStream.use { source ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = source.read(buffer)
                        if (count < 0) break
                        // Checked before each write, so a body is rejected as soon as the running
                        // total would pass 1,000,000 bytes.
                        require(output.size() + count <= 1_000_000)
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                require(body.size <= 1_000_000)
                // Parsing comes before writing, so a body that fails to parse never replaces the
                // cached file.
                val parsed = NewsFeed.parse(body.decodeToString())
                val out = file.startWrite()
                try { out.write(body); file.finishWrite(out) } catch (error: Exception) { file.failWrite(out); throw error }
                // Clearing first leaves only the ETag of the address that last returned 200.
                prefs.edit().clear().putString(address, connection.getHeaderField("ETag")).apply()
                return parsed
            } catch (error: Exception) {
                lastError = error
            } finally {
                connection.disconnect()
            }
        }
        throw lastError ?: IllegalStateException("Feed unavailable")
    }
}
