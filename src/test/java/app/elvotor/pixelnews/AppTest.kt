/*
 * Robolectric tests that drive the reader app only through its screens and its stored data. Each
 * test starts MainActivity with launch or launching, which go through LaunchActivity first. It
 * then acts as a user would: it taps views found by text or content description, sends keys and
 * touch events, and moves the main looper's clock forward so timed work runs. Results are read
 * back from the reader's counter and headline views, from NewsStore and from the intents the app
 * started. What one launch writes through NewsStore or into filesDir is what the next launch in
 * the same test reads.
 */
package app.elvotor.pixelnews

import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

// The bundled feed mixes to: h1, e1 (reddit), s1, w1, h2, e2, s2.
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Timed work the app posts, such as auto-advance and its progress bar, runs here only when a
     * test moves this looper's clock forward with idleFor.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Only a key-down event is sent, so each call counts as one press, and the tests rely on
     * MainActivity acting on the down event alone.
     */
    private fun MainActivity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test fun startShowsTheBundledFeedsFirstStory() {
        val main = launch()
        // The counter shows the one-based position and the total, each padded to two digits.
        assertEquals("01 / 07", main.counter)
        assertEquals("Pocket consoles get brighter screens this winter", main.headline)
    }

    @Test fun startPicksASecondaryDisplayThatIsOnSmallestOrPresentationFirst() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
        fun started(): Int? {
            val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
            assertTrue(controller.get().isFinishing)
            // LaunchActivity must finish itself and start MainActivity for result. The chosen
            // display is read from the options Bundle under the key ActivityOptions uses for a
            // launch display, and it is null when no options were passed.
            return shadowOf(controller.get()).nextStartedActivityForResult.options?.getInt("android.activity.launchDisplayId")
        }
        // The display that is switched off is also the smallest, so it would win on size if
        // displays that are off were not skipped.
        val off = ShadowDisplayManager.addDisplay("w200dp-h200dp")
        shadowOf(manager.getDisplay(off)).setState(Display.STATE_OFF)
        val large = ShadowDisplayManager.addDisplay("w900dp-h900dp")
        val medium = ShadowDisplayManager.addDisplay("w400dp-h400dp")
        // Of the two displays that are on, 400dp is smaller than 900dp, so medium is chosen.
        assertEquals(medium, started())
        shadowOf(manager.getDisplay(large)).setFlags(Display.FLAG_PRESENTATION)
        // Once the 900dp display carries FLAG_PRESENTATION, it is chosen ahead of the smaller one,
        // so the presentation flag outranks size.
        assertEquals(large, started())
    }

    @Test fun readShowsTheSavedFeedOrAQuietNoteWithNoStoryForTheTopics() {
        val context = RuntimeEnvironment.getApplication()
        // A feed.json in filesDir is read instead of the bundled asset. The relative path needs
        // the tests to run from the project root, and that file holds four stories.
        File(context.filesDir, "feed.json").writeText(File("stubs/feed.json").readText())
        assertEquals("01 / 04", launch().counter)
        // A selection that names only a topic the feed lacks leaves the mix empty, which gives 00
        // / 00 and the quiet note rather than a failure.
        NewsStore(context).selected = setOf("unknown")
        val main = launch()
        assertEquals("00 / 00", main.counter)
        assertEquals("A little quiet here.", main.headline)
    }

    @Test fun buttonsSwipesAndKeysMoveBetweenStoriesAndWrap() {
        val main = launch()
        // Moving back from the first story wraps to the last, and moving on from the last wraps to
        // the first.
        main.reader.tap("Previous story")
        assertEquals("07 / 07", main.counter)
        assertEquals("Seed bank opens its catalogue to schools", main.headline)
        main.reader.tap("Next story")
        assertEquals("01 / 07", main.counter)
        // A swipe is a down, a move and an up at the same height. Dragging 200px to the left goes
        // to the next story, and dragging to the right goes back.
        fun swipe(from: Float, to: Float) = listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
            .forEach { (action, x) -> main.reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 300f, 0)) }
        swipe(250f, 50f)
        assertEquals("02 / 07", main.counter)
        swipe(50f, 250f)
        assertEquals("01 / 07", main.counter)
        // DPAD_RIGHT and R1 each move one story on, so 01 becomes 03.
        main.key(KeyEvent.KEYCODE_DPAD_RIGHT); main.key(KeyEvent.KEYCODE_BUTTON_R1)
        assertEquals("03 / 07", main.counter)
        // DPAD_LEFT and L1 each move back one: 03, 02, 01, then a wrap to 07.
        main.key(KeyEvent.KEYCODE_DPAD_LEFT); main.key(KeyEvent.KEYCODE_BUTTON_L1); main.key(KeyEvent.KEYCODE_BUTTON_L1)
        assertEquals("07 / 07", main.counter)
    }

    @Test fun storiesAdvanceByThemselvesUnlessPausedOrTheMenuIsOpen() {
        val main = launch()
        // After 19 seconds the first story is still shown with its progress past 90 percent, and 2
        // seconds later it has moved on, so the default reading time lies between 19 and 21
        // seconds.
        looper.idleFor(Duration.ofSeconds(19))
        assertEquals("01 / 07", main.counter)
        assertTrue(main.reader.progress.fraction > .9f)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("02 / 07", main.counter)
        main.reader.tap("Menu")
        // While the popup menu is open the story does not advance, even over 30 seconds.
        looper.idleFor(Duration.ofSeconds(30))
        ShadowPopupMenu.getLatestPopupMenu().dismiss()
        assertEquals("02 / 07", main.counter)
        // Clicking the progress bar pauses advancing, and the menu's Resume entry starts it again.
        main.reader.progress.performClick()
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals("02 / 07", main.counter)
        main.menu("Resume")
        looper.idleFor(Duration.ofSeconds(21))
        assertEquals("03 / 07", main.counter)
    }

    @Test fun topicChipsChooseTheMixedStoriesAndTheChoiceIsKept() {
        val main = launch()
        main.reader.tap("Choose topics")
        // An open topic chooser also holds the story, since 30 seconds pass without a step.
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals("01 / 07", main.counter)
        main.reader.tap("Science, not selected")
        main.reader.tap("World, not selected")
        // Each shown headline is mapped back to its item id. With Science and World chosen the mix
        // alternates between them in topic order, and s2 follows once World has no story left.
        assertEquals(listOf("s1", "w1", "s2"), (0 until 3).map { if (it > 0) main.reader.tap("Next story"); main.feed.items.first { item -> item.headline == main.headline }.id })
        // The topic choice is stored, so a fresh launch shows only the three mixed stories.
        val again = launch()
        assertEquals("01 / 03", again.counter)
        again.reader.tap("Choose topics")
        // Choosing All clears the stored selection to an empty set, which the mix treats as every
        // topic.
        again.reader.tap("All, not selected")
        assertEquals("01 / 07", again.counter)
        assertEquals(emptySet<String>(), again.store.selected)
    }

    @Test fun heartAndGamepadXSaveAndRemoveTheStory() {
        val main = launch()
        // The heart adds the current story, h1, and its label then changes to Remove from
        // favorites.
        main.reader.tap("Add to favorites")
        assertEquals(listOf("h1"), main.store.favorites().map { it.id })
        assertEquals(1, main.reader.find("Remove from favorites").size)
        // Gamepad X toggles the same story, so the one favorite is removed again.
        main.key(KeyEvent.KEYCODE_BUTTON_X)
        assertEquals(emptyList<NewsItem>(), main.store.favorites())
    }

    @Test fun openButtonAndGamepadAOpenTheNormalizedUrlInACustomTab() {
        val main = launch()
        main.reader.tap("Next story")
        main.reader.tap("Open source in browser")
        main.key(KeyEvent.KEYCODE_BUTTON_A)
        // The button and the A key each started one intent, and both are taken in order. Each must
        // be a Custom Tabs view of the normalized URL, carrying the session extra that marks a
        // Custom Tabs intent.
        repeat(2) {
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
            assertEquals("https://www.reddit.com/r/EmulationOnAndroid/comments/pn1001/controller_mappings/?sort=new", intent.dataString)
        }
    }

    @Test fun menuOpensFavoritesAndSettingsAndRefreshesOffline() {
        val main = launch()
        main.reader.tap("Menu")
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("Favorites", "Settings", "Pause", "Refresh news"), (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() })
        // The popup that was opened only to read its entries is closed before menu opens a new
        // one.
        popup.dismiss()
        main.menu("Favorites")
        assertEquals(FavoritesActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.menu("Settings")
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.menu("Refresh news")
        // Refresh runs on MainActivity's executor, so its toast can be checked only after settle.
        // When refresh falls back to saved news, the current position is kept.
        main.settle()
        assertEquals("Offline · showing saved news", ShadowToast.getTextOfLatestToast())
        assertEquals("01 / 07", main.counter)
    }

    @Test fun favoritesScreenListsNewestFirstOpensAndRemoves() {
        val empty = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        assertEquals(1, empty.column.texts().count { it.startsWith("No favorites yet") })
        val store = NewsStore(RuntimeEnvironment.getApplication())
        val items = launch().feed.items
        // items[0] is saved first and items[1] second, so newest-first puts items[1] on top. The
        // filter keeps only the headline texts.
        store.toggle(items[0]); store.toggle(items[1])
        val screen = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        assertEquals(listOf(items[1].headline, items[0].headline), screen.column.texts().filter { text -> items.any { it.headline == text } })
        // The first Read source and the first Remove belong to the top entry, items[1], and its
        // link opens in the form audienceUrl gives.
        screen.column.tap("Read source")
        assertEquals(audienceUrl(items[1].url), shadowOf(screen).nextStartedActivity.dataString)
        // Removing updates the list on screen and the store at once.
        screen.column.tap("Remove")
        assertFalse(items[1].headline in screen.column.texts())
        assertEquals(listOf(items[0].id), store.favorites().map { it.id })
        // Clicking the column's first child finishes the screen.
        screen.column.getChildAt(0).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test fun settingsAreStoredAndTheReaderAppliesThem() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Keep screen awake starts on, so this one tap turns it off, and the reader later has no
        // FLAG_KEEP_SCREEN_ON.
        settings.column.tap("Keep screen awake")
        settings.column.tap("Reading time")
        // The reading-time choices end with 60 seconds, and item 0 picks 10 seconds.
        ShadowAlertDialog.getLatestAlertDialog().let { assertEquals("60 seconds", shadowOf(it).items.last()); shadowOf(it).clickOnItem(0) }
        assertEquals(1, settings.column.texts().count { it == "Reading time: 10 seconds" })
        val main = launch()
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Child 4 is the headline view. Its size in pixels under the default text size is the
        // baseline for the later comparison.
        val standard = (main.reader.getChildAt(4) as TextView).textSize
        // With 10 seconds chosen, the story holds at 9 seconds and has moved on by 11.
        looper.idleFor(Duration.ofSeconds(9))
        assertEquals("01 / 07", main.counter)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("02 / 07", main.counter)
        // The settings screen is still live, so these taps change stored settings that only the
        // next launch reads. Item 2 is a larger text size, and Automatically advance is turned
        // off.
        settings.column.tap("Text size")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        settings.column.tap("Automatically advance")
        val larger = launch()
        assertTrue((larger.reader.getChildAt(4) as TextView).textSize > standard)
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals("01 / 07", larger.counter)
    }

    @Test fun recreationKeepsTheCurrentStory() {
        val controller = launching()
        controller.get().reader.tap("Next story"); controller.get().reader.tap("Next story")
        // Two steps from 01 make 03, and recreating the activity must not reset the position to
        // 01.
        controller.recreate()
        assertEquals("03 / 07", controller.get().counter)
    }

    @Test fun storeTogglesFavoritesByIdAndDropsAnUnreadableList() {
        val store = NewsStore(RuntimeEnvironment.getApplication())
        val items = FeedRepository(RuntimeEnvironment.getApplication()).cached().items
        // toggle returns true when it adds a story and false when it removes one.
        assertTrue(store.toggle(items[0])); assertTrue(store.toggle(items[1]))
        // Favorites match by id, so an edited copy of items[0] still removes the original.
        assertFalse(store.toggle(items[0].copy(headline = "Edited")))
        assertEquals(listOf(items[1]), store.favorites())
        // A stored list whose entry lacks the required fields is dropped whole, which gives an
        // empty list rather than an error.
        store.preferences.edit().putString("favorites", "[{\"id\":\"broken\"}]").apply()
        assertEquals(emptyList<NewsItem>(), store.favorites())
    }

    @Test fun cachedFallsBackToTheBundledFeedWhenTheSavedOneFailsToParse() {
        val context = RuntimeEnvironment.getApplication()
        // Only schemaVersion is present, and parse rejects version 2, so cached falls back to the
        // bundled asset, whose first story is h1.
        File(context.filesDir, "feed.json").writeText("{\"schemaVersion\": 2}")
        assertEquals("h1", FeedRepository(context).cached().items.first().id)
    }
}
