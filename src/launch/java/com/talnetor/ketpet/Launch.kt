package com.talnetor.ketpet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talnetor.ketpet.common.getReadableDatabase
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import quizserver.QuizServer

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
        QuizServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val stored = { getReadableDatabase().rawQuery("SELECT id FROM table_title", null).use { it.count } }
        idleUntil(20_000) {
            stored() > 1 && (activity.findViewById<RecyclerView>(R.id.recycler)?.adapter?.itemCount ?: 0) > 0
        }
        idleFor(500)
        val decor = activity.window.decorView
        println("== screen ==")
        texts(decor).filter { it.isNotBlank() }.forEach { println(it) }
        shownDialogs().forEach { dialog ->
            println("== dialog ==")
            texts(dialog.window!!.decorView).filter { it.isNotBlank() }.forEach { println(it) }
        }
        println("== question bank: ${stored()} rows in table_title ==")
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/launch-home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/launch-home.png")
    }
}
