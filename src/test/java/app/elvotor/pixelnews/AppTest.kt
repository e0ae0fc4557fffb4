package app.elvotor.pixelnews

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startShowsTheBundledFeedsFirstStory() {
        val main = launch()
        assertEquals("01 / 07", main.counter)
        assertEquals("Pocket consoles get brighter screens this winter", main.headline)
    }
}
