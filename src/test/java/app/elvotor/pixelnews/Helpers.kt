/*
 * Shared helpers for the Robolectric tests. They start the app as a launcher does, wait for
 * MainActivity's background refresh to land, read the reader's text views by fixed child position,
 * and find or tap views by visible text or content description.
 */
package app.elvotor.pixelnews

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import java.util.concurrent.ExecutorService

// Starts the app as a launcher does: LaunchActivity, then MainActivity from the intent it started.
fun launching(): ActivityController<MainActivity> {
    val launcher = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    val intent: Intent = shadowOf(launcher).nextStartedActivity
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}
/**
 * launch settles first, so the startup refresh has already updated the reader when a test looks at
 * it.
 */
fun launch(): MainActivity = launching().get().also { it.settle() }

// Lets the refresh that runs on MainActivity's executor finish and its result reach the reader.
fun MainActivity.settle() {
    (MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(this) as ExecutorService).submit {}.get()
    // The code first waits on an empty task submitted to the executor. Idling the main looper then
    // runs the work the refresh posted back, such as view updates and toasts.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Positions in reader are fixed: child 1 is the counter, child 4 the headline and child 5 the
 * summary. A change to the reader's layout must be mirrored here.
 */
private fun MainActivity.text(child: Int) = (reader.getChildAt(child) as TextView).text.toString()
val MainActivity.counter get() = text(1)
val MainActivity.headline get() = text(4)
val MainActivity.summary get() = text(5)
fun MainActivity.menu(entry: String) {
    reader.tap("Menu")
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    // The popup's listener is called directly with the item whose title equals entry, and first
    // throws when no item has that title.
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick((0 until popup.menu.size()).map(popup.menu::getItem).first { it.title == entry })
    popup.dismiss()
}
fun View.find(label: String) = ArrayList<View>().also { findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION or View.FIND_VIEWS_WITH_TEXT) }
/**
 * tap clicks the first match in view-tree order and throws NoSuchElementException when nothing
 * matches.
 */
fun View.tap(label: String) = find(label).first().performClick()
fun ViewGroup.texts(): List<String> = (0 until childCount).map(::getChildAt).flatMap { if (it is ViewGroup) it.texts() else listOfNotNull((it as? TextView)?.text?.toString()) }
