package com.talnetor.ketpet

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in its host (Robolectric) with the quiz server stand-in, as a user's
 * launch would: `mvn test -Dtest=Launch`. Prints what the screen shows and saves
 * target/launch-home.png. Not a test: its name keeps it out of the ordinary test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val activity = startApp()
        // Half a second of idling lets the start-up work and first layout settle before the screen
        // is read.
        idleFor(500)
        val decor = activity.window.decorView
        println("== screen ==")
        texts(decor).filter { it.isNotBlank() }.forEach { println(it) }
        shownDialogs().forEach { dialog ->
            println("== dialog ==")
            texts(dialog.window!!.decorView).filter { it.isNotBlank() }.forEach { println(it) }
        }
        println("== question bank: ${bankRows()} rows in table_title ==")
        // The decor view must already be laid out: createBitmap throws on a width or height of 0.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/launch-home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/launch-home.png")
    }
}
