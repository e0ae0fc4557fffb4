/*
 * Starts MainActivity in a new task on its first resume and then finishes itself, preferring a
 * secondary display that is switched on. Presentation displays rank first, then smaller pixel
 * area. On Q and later a display is used only if the system allows the start there. Any failure
 * while building or using the launch options falls back to a plain start.
 */
package app.elvotor.pixelnews

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.view.Display

class LaunchActivity : Activity() {
    private var routed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        // onPostResume runs on every resume, so this flag limits routing to one start.
        if (routed) return
        routed = true
        val target = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Pick a secondary display that is on, preferring presentation displays, then the smallest one
        val display = getSystemService(DisplayManager::class.java).displays
            .filter { it.displayId != Display.DEFAULT_DISPLAY && it.state != Display.STATE_OFF }
            .sortedWith(
                compareByDescending<Display> {
                    (it.flags and Display.FLAG_PRESENTATION) != 0
                }.thenBy { it.mode.physicalWidth.toLong() * it.mode.physicalHeight }
            )
            .firstOrNull { candidate ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@firstOrNull true
                // Candidates arrive in ranked order: of two non-presentation displays at 1920x1080
                // (2,073,600 pixels) and 1280x720 (921,600), the 1280x720 one is checked first.
                getSystemService(ActivityManager::class.java)
                    .isActivityStartAllowedOnDisplay(this, candidate.displayId, target)
            }
        val options = try {
            display?.let {
                ActivityOptions.makeBasic().setLaunchDisplayId(it.displayId).toBundle()
            }
        } catch (error: RuntimeException) {
            startActivity(target)
            finish()
            return
        }
        try {
            // With no qualifying display, options is null and the start uses default placement.
            startActivity(target, options)
        } catch (error: RuntimeException) {
            startActivity(target)
        }
        finish()
    }
}
