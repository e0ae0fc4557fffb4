/*
 * Shows a news feed one item at a time in fullscreen, advancing on a timer and refreshing in the
 * background. onCreate loads the cached feed and wires the NewsLayout callbacks to navigate,
 * rebuild and show. onResume starts the ticker on the main looper; it adds up time between ticks
 * and calls navigate when the interval is reached. refresh runs the repository on a single worker
 * thread and posts the result back to the main thread, where rebuild re-filters items by topic and
 * keeps the current item by id. The menuOpen and topicsExpanded flags freeze the timer.
 */
package app.elvotor.pixelnews

import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : Activity() {
    private lateinit var repository: FeedRepository
    lateinit var store: NewsStore
    lateinit var feed: NewsFeed
    /**
     * items is the topic-filtered list and index points into it; rebuild and navigate keep index
     * in range, and current() returns null when the list is empty.
     */
    private var items: List<NewsItem> = emptyList()
    private var index = 0
    lateinit var reader: NewsLayout
    private val handler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set when a refresh starts and cleared only in the posted result on the main thread, so
     * overlapping refresh calls are ignored.
     */
    private var loading = false
    private var active = false
    /**
     * Milliseconds counted toward the next auto-advance; lastTick is the elapsedRealtime of the
     * previous tick and lastSync is when the last refresh started.
     */
    private var elapsed = 0L
    private var lastTick = 0L
    private var lastSync = 0L
    private var menuOpen = false
    private val ticker = object : Runnable {
        override fun run() {
            if (!active) return
            val now = SystemClock.elapsedRealtime()
            // Time counts only while the menu is closed, topics are collapsed, auto is on and
            // there are at least two items; otherwise elapsed is kept, so the progress bar resumes
            // where it stopped.
            if (!menuOpen && !reader.topicsExpanded &&
                store.preferences.getBoolean("auto", true) && items.size > 1
            ) {
                elapsed += now - lastTick
                // With the default of 20 seconds the interval is 20000 ms, which 100 ms ticks
                // reach after about 200 ticks; navigate then resets elapsed to 0.
                val interval = store.preferences.getInt("seconds", 20) * 1000L
                if (elapsed >= interval) navigate(1)
                reader.progress.fraction = (elapsed.toFloat() / interval).coerceIn(0f, 1f)
            }
            // Updated even when no time is counted, so a frozen stretch is never added to elapsed
            // later.
            lastTick = now
            // Starts a background refresh when more than 15 minutes have passed since the last one
            // started; refresh ignores the call while one is still loading.
            if (now - lastSync > 15 * 60_000L) refresh(userInitiated = false)
            // Tick fast while auto-advancing so the progress bar stays smooth, slowly otherwise
            handler.postDelayed(
                this,
                if (!menuOpen && !reader.topicsExpanded &&
                    store.preferences.getBoolean("auto", true) && items.size > 1
                ) 100L else 1_000L
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        store = NewsStore(this)
        repository = FeedRepository(this)
        feed = repository.cached()
        // items is still empty here, so rebuild cannot match by id and instead clamps this
        // restored index into the new list.
        index = savedInstanceState?.getInt("index") ?: 0
        reader = NewsLayout(this)
        reader.onPrevious = { navigate(-1) }
        reader.onNext = { navigate(1) }
        // Changing topics rebuilds without preserving, jumping to the first item and restarting
        // the timer.
        reader.onTopicsChanged = { selected ->
            store.selected = selected
            rebuild(preserve = false)
        }
        reader.onFavorite = {
            current()?.let {
                store.toggle(it)
                // Resetting elapsed gives the item a full interval after it is favorited.
                elapsed = 0L
                show()
            }
        }
        reader.onOpen = {
            current()?.let { openArticle(it) }
        }
        reader.onMenu = { menu() }
        // Flips the stored auto flag; the ticker reads the preference on every tick, so the change
        // takes effect at once.
        reader.onPauseToggle = {
            store.preferences.edit()
                .putBoolean("auto", !store.preferences.getBoolean("auto", true)).apply()
            show()
        }
        setContentView(reader)
        rebuild(preserve = true)
    }

    override fun onResume() {
        super.onResume()
        active = true
        // Restarting from now keeps time spent paused out of elapsed.
        lastTick = SystemClock.elapsedRealtime()
        if (store.preferences.getBoolean("keepAwake", true)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        rebuild(preserve = true)
        // Removing first ensures that only one ticker chain runs even if onResume repeats.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        refresh(userInitiated = false)
    }

    override fun onPause() {
        active = false
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running refresh; a result that still arrives is dropped by the
        // isDestroyed check.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("index", index)
        super.onSaveInstanceState(outState)
    }

    private fun current(): NewsItem? = items.getOrNull(index)

    fun navigate(delta: Int) {
        // floorMod wraps both ways: with 5 items, index 0 and delta -1 give 4, and index 4 and
        // delta 1 give 0.
        if (items.isNotEmpty()) index = Math.floorMod(index + delta, items.size)
        elapsed = 0L
        reader.progress.fraction = 0f
        show()
    }

    private fun rebuild(preserve: Boolean) {
        // With preserve, the same item is found again by id; if it is gone, indexOfFirst returns
        // -1 and is coerced to 0. Without an id, the old index is clamped, and an empty list gives
        // 0.
        val currentId = if (preserve) current()?.id else null
        items = feed.selected(store.selected)
        index = if (currentId != null) items.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        else index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // A non-preserving rebuild always starts at the first item with a fresh timer.
        if (!preserve) {
            index = 0
            elapsed = 0L
            reader.progress.fraction = 0f
        }
        reader.setTopics(feed.topics, store.selected)
        show()
    }

    private fun show() {
        val item = current()
        reader.show(
            item = item,
            index = index,
            count = items.size,
            saved = item != null && store.favorites().any { it.id == item.id },
            scale = store.preferences.getFloat("textScale", 1f),
            auto = store.preferences.getBoolean("auto", true)
        )
    }

    fun refresh(userInitiated: Boolean) {
        if (loading) return
        loading = true
        // Stamped at the start rather than on success, so after a failed refresh the ticker waits
        // another 15 minutes before retrying.
        lastSync = SystemClock.elapsedRealtime()
        executor.execute {
            // runCatching captures any exception thrown by the repository on the worker thread, so
            // failures reach the main thread as a result.
            val result = runCatching { repository.refresh() }
            handler.post {
                // After destroy, loading stays true and the result is discarded.
                if (isDestroyed) return@post
                loading = false
                result.onSuccess { newFeed ->
                    feed = newFeed
                    rebuild(preserve = true)
                    if (userInitiated) Toast.makeText(this, "News updated", Toast.LENGTH_SHORT).show()
                }
                // Background failures are silent and the current feed stays shown; only a
                // user-requested refresh reports them.
                if (result.isFailure && userInitiated) {
                    Toast.makeText(this, "Offline · showing saved news", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun menu() {
        menuOpen = true
        val popup = PopupMenu(this, reader.menuButton)
        popup.menu.add("Favorites")
        popup.menu.add("Settings")
        popup.menu.add(
            if (store.preferences.getBoolean("auto", true)) "Pause" else "Resume"
        )
        popup.menu.add("Refresh news")
        // Entries are matched by title, so anything not matched here, such as "Refresh news",
        // triggers a user refresh; returning true marks the click handled.
        popup.setOnMenuItemClickListener { entry ->
            when (entry.title.toString()) {
                "Favorites" -> startActivity(Intent(this, FavoritesActivity::class.java))
                "Settings" -> startActivity(Intent(this, SettingsActivity::class.java))
                "Pause", "Resume" -> reader.onPauseToggle()
                else -> refresh(userInitiated = true)
            }
            true
        }
        // Resetting lastTick on dismissal keeps the time the menu was open out of elapsed.
        popup.setOnDismissListener {
            menuOpen = false
            lastTick = SystemClock.elapsedRealtime()
        }
        popup.show()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_L1 -> { navigate(-1); true }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_R1 -> { navigate(1); true }
            KeyEvent.KEYCODE_BUTTON_A -> { reader.onOpen(); true }
            KeyEvent.KEYCODE_BUTTON_X -> { reader.onFavorite(); true }
            else -> super.onKeyDown(keyCode, event)
        }
}

/**
 * Opens audienceUrl of the item's link in a Custom Tab, pinned to the package CustomTabsClient
 * reports. On API 30 and later the tab is launched on the display this activity is on. A missing
 * browser shows a toast, and any other runtime error falls back to a plain ACTION_VIEW intent.
 */
fun Activity.openArticle(item: NewsItem) {
    try {
        val intent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_ON)
            .build()
        intent.intent.data = Uri.parse(audienceUrl(item.url))
        val browser = CustomTabsClient.getPackageName(this, emptyList())
        if (browser != null) intent.intent.setPackage(browser)
        val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityOptions.makeBasic().setLaunchDisplayId(display!!.displayId).toBundle()
        } else {
            null
        }
        startActivity(intent.intent, options)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(this, "Install a browser to read the source.", Toast.LENGTH_LONG).show()
    } catch (_: RuntimeException) {
        // The fallback uses a bare view intent without Custom Tabs options or a package, and shows
        // a toast if that also fails.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(audienceUrl(item.url))))
        } catch (_: RuntimeException) {
            Toast.makeText(this, "The browser could not open this article.", Toast.LENGTH_LONG).show()
        }
    }
}
