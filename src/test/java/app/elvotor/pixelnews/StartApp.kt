/*
 * Starts the app once in a fixed 720x1280dp xhdpi setup, prints the first story's counter,
 * headline and summary, and saves a screenshot of the reader.
 */
package app.elvotor.pixelnews

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The app's start in Robolectric, its host here (README: mvn test -Pstart); not part of the test run.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp-xhdpi")
class StartApp {
    @Test fun start() {
        val main = launch()
        println("Pixelnews shows ${main.counter}\n${main.headline}\n${main.summary}")
        // The bitmap takes the reader's laid-out size. Native graphics mode makes draw paint real
        // pixels into it, and the quality of 100 has no effect on lossless PNG.
        val bitmap = Bitmap.createBitmap(main.reader.width, main.reader.height, Bitmap.Config.ARGB_8888)
        main.reader.draw(Canvas(bitmap))
        File("target/pixelnews.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/pixelnews.png")
    }
}
