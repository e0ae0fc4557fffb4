/*
 * Tests the network side of the feed. They cover MainActivity's refresh on start, from the menu
 * and on a timer, and show that FeedRepository.refresh uses the ETag, the mirror host and a size
 * limit, and parses a feed before saving it. serve writes the files a local HTTPS server returns
 * for the primary and mirror hosts. The server rereads those files on every request, so each step
 * sees new content at once. restore writes stubs/feed.json back to both hosts after every test.
 */
package app.elvotor.pixelnews

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

// Runs against the stand-in feed server (stubs/feed-server.sh), which serves stubs/run/feeds/<host>.json.
@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    private val standIn = File("stubs/feed.json").readText()
    /**
     * When only primary is given, both hosts serve the same text, so a fallback to the mirror
     * cannot change the result.
     */
    private fun serve(primary: String, mirror: String = primary) =
        mapOf("primary" to primary, "mirror" to mirror).forEach { (name, text) -> File("stubs/run/feeds/feed-$name.example.json").writeText(text) }
    private val saved get() = File(RuntimeEnvironment.getApplication().filesDir, "feed.json")

    @After fun restore() = serve(standIn)

    @Test fun readerRefreshesOnResumeFromTheMenuAndEveryFifteenMinutes() {
        val main = launch()
        // On start the reader already shows the served four-story feed, not the bundled one.
        assertEquals("01 / 04", main.counter)
        assertEquals("Stand-in feed: e-paper tablets learn to play video", main.headline)
        serve(standIn.replace("Stand-in feed:", "From the menu:"))
        main.menu("Refresh news")
        main.settle()
        assertEquals("News updated", ShadowToast.getTextOfLatestToast())
        assertEquals("From the menu: e-paper tablets learn to play video", main.headline)
        // Pausing stops auto-advance but not the timed refresh.
        main.reader.progress.performClick()
        serve(standIn.replace("Stand-in feed:", "Fifteen minutes on:"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        main.settle()
        // At exactly 15 minutes of looper time the new text is not yet shown, and it appears
        // within the next 2 seconds.
        assertEquals("From the menu: e-paper tablets learn to play video", main.headline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        main.settle()
        assertEquals("Fifteen minutes on: e-paper tablets learn to play video", main.headline)
    }

    @Test fun refreshUsesTheETagTheMirrorTheSizeCapAndSavesOnlyAParsedFeed() {
        val repository = FeedRepository(RuntimeEnvironment.getApplication())
        // With no saved feed, the served feed is fetched and returned.
        assertEquals("t1", repository.refresh().items.first().id)
        val bundled = RuntimeEnvironment.getApplication().assets.open("feed.json").bufferedReader().readText()
        // The bundled text is written as the saved feed, and h1 comes back. So the server answered
        // 304 to the stored ETag, and refresh reused the saved file.
        saved.writeText(bundled)
        assertEquals("h1", repository.refresh().items.first().id)
        val mirror = standIn.replace("\"t1\"", "\"m1\"")
        // A million spaces before the closing brace keep the JSON valid but make the primary body
        // too large, so refresh takes the mirror's m1.
        serve(standIn.trimEnd().dropLast(1) + " ".repeat(1_000_000) + "}", mirror)
        assertEquals("m1", repository.refresh().items.first().id)
        serve("{\"schemaVersion\": 1, \"topics\": []}")
        // Both hosts now serve a feed that parse rejects for having no topics. refresh throws, and
        // feed.json keeps the mirror text saved before.
        assertThrows(IllegalArgumentException::class.java) { repository.refresh() }
        assertEquals(mirror, saved.readText())
    }
}
