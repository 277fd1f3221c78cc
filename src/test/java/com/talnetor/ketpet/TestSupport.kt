package com.talnetor.ketpet

import android.app.Dialog
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.talnetor.ketpet.common.HttpUtil
import com.talnetor.ketpet.common.RandomQuestionModel
import com.talnetor.ketpet.common.getReadableDatabase
import com.talnetor.ketpet.common.getWritableDatabase
import com.talnetor.ketpet.view.HomeFragment
import com.talnetor.ketpet.view.RandomQuestion
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import quizserver.QuizServer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs the main looper, its clock moving on with real time, so that the app's background threads
 * and delayed posts both work, until done() or a timeout.
 */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
    // The timeout is measured in wall time, so a done() that never holds gives false instead of
    // hanging.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Each pass moves the looper clock 20 ms, so delayed posts fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        // The sleep lets the app's background threads run their real network calls between passes.
        Thread.sleep(20)
    }
    return false
}

/** Lets pending work run for a while. */
fun idleFor(ms: Long) {
    // done() never holds, so this always runs for the full ms.
    idleUntil(ms) { false }
}

/** Texts of the shown text views under view, in drawing order. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The dialogs on screen now. */
fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

/** Launches the app as the launcher does and waits for the start-up jobs (bank, video list, review flag). */
fun startApp(): MainActivity {
    QuizServer.start()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // More than one bank row shows the bank download has finished, not just the table being
    // created.
    check(idleUntil { bankRows() > 1 && home(activity).mAdapter.itemCount > 0 && !home(activity).underReview }) { "start-up jobs did not finish" }
    return activity
}

fun bankRows() = getReadableDatabase().rawQuery("SELECT id FROM table_title", null).use { it.count }

fun home(activity: MainActivity) = activity.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment

fun top(activity: MainActivity) = activity.supportFragmentManager.fragments.last()

/** Waits until a page of type T is on top and its opening animation and first data are done. */
inline fun <reified T : Fragment> opened(activity: MainActivity): T {
    check(idleUntil { top(activity) is T }) { "${T::class.simpleName} did not open, top is ${top(activity)}" }
    // Time for the page's opening animation and its first data.
    idleFor(600)
    return top(activity) as T
}

/** A user of the server, logged in on this device as the app stores it. */
fun logIn(phone: String = "13800138000", member: Boolean = false): String {
    QuizServer.start()
    val (id, mac) = QuizServer.signUp(phone)
    if (member) QuizServer.setMember(id, "2099-01-01 00:00:00")
    // The server keeps only the newest device id per user, so each logIn replaces the one an
    // earlier login stored.
    getWritableDatabase().execSQL(
        "INSERT INTO table_user(user_id, nickname, phone, avatar_url, login_status, uuid) VALUES(?, ?, ?, '', 1, ?)",
        arrayOf(id, "学员", phone, mac))
    return id
}

/** Where view lies on the screen, mapped through its own and its parents' turns. */
fun screenBox(view: View): RectF {
    val box = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())
    var v: View? = view
    while (v != null) {
        // The view's own matrix maps the box before the offset by its left and top; swapping the
        // two steps gives a wrong box for turned views.
        v.matrix.mapRect(box)
        box.offset(v.left.toFloat(), v.top.toFloat())
        v = v.parent as? View
    }
    return box
}

fun <V : View> View.find(id: Int): V = findViewById(id)

fun homeTap(activity: MainActivity, id: Int) = home(activity).mRoot!!.find<View>(id).tap()

/** Opens the day's practice from a home icon; returns its pager once the 15 words are in. */
fun openPractice(activity: MainActivity, icon: Int): ViewPager {
    homeTap(activity, icon)
    val pager = opened<RandomQuestion>(activity).mRoot!!.find<ViewPager>(R.id.viewPager)
    // The server sends 15 words a day.
    check(idleUntil { pager.adapter!!.count == 15 }) { "the practice set did not load" }
    return pager
}

fun View.tap() = check(performClick()) { "nothing to tap on $this" }

/** Taps the view showing text in a shown dialog, the newest first. */
fun tapInDialog(text: String) {
    // Throws if no shown dialog has a view with exactly this text.
    shownDialogs().reversed().map { it.window!!.decorView }.flatMap(::textViewsOf).first { it.text.toString() == text }.tap()
}

fun dialogTexts() = shownDialogs().flatMap { texts(it.window!!.decorView) }

fun textViewsOf(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { textViewsOf(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * ViewPager keeps a page's position only in this private field of its LayoutParams.
 */
private val pagePosition = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }

/** The page view a pager shows for position. */
fun page(pager: ViewPager, position: Int): View =
    (0 until pager.childCount).map { pager.getChildAt(it) }.first { pagePosition.getInt(it.layoutParams) == position }

/** Today's practice set of a type, in the server's order. */
fun todaysSet(type: Int) =
    Gson().fromJson(HttpUtil.getJson("{\"type\":$type, \"userId\":\"\"}", "134"), RandomQuestionModel::class.java).titleList!!

fun toast(): String? = ShadowToast.getTextOfLatestToast()
