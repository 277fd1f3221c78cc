/*
 * Robolectric tests that drive MainActivity, CheckVersion, StackLayout, ApkDownloadService and the
 * video permission check against QuizServer, an HTTP server running in the same JVM. They assert
 * the flags, dialogs, toasts, pages and SQLite rows that result. Most tests first call logIn and
 * startApp, which start the server, write a user row and wait for start-up work. Every wait goes
 * through idleUntil or idleFor, because the app's background and delayed work only moves on while
 * the main looper is idled. QuizServer is one object for the whole JVM, so tests that change its
 * policy or bank, or stop it, restore it in finally.
 */
package com.talnetor.ketpet

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.talnetor.ketpet.common.ApkDownloadService
import com.talnetor.ketpet.common.CheckVersion
import com.talnetor.ketpet.common.DOES_NOT_HAVE_VIDEO_PERMISSION
import com.talnetor.ketpet.common.NETWORK_ERROR
import com.talnetor.ketpet.common.StackLayout
import com.talnetor.ketpet.common.USE_VIDEO_PERMISSION
import com.talnetor.ketpet.common.getApkPath
import com.talnetor.ketpet.common.getReadableDatabase
import com.talnetor.ketpet.common.getWritableDatabase
import com.talnetor.ketpet.common.requestUserPermissionStatus
import com.talnetor.ketpet.view.AboutFragment
import com.talnetor.ketpet.view.HomeFragment
import com.talnetor.ketpet.view.LoginFragment
import com.talnetor.ketpet.view.UserFragment
import com.talnetor.ketpet.view.VideoFragment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import quizserver.QuizServer

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun databaseCallbackTakesBitsInOrderAndItsTipsDownload() {
        val activity = startApp()
        val ctrl = CheckVersion()
        // Flags are bit sums in a Short. One call holding DB_SHOW_LOADING puts up the waiting
        // dialog. The next call holds both DB_SHOW_LOADING and DB_DISMISS_LOADING and leaves the
        // dialog closed, so within one value the show bit is acted on before the dismiss bit.
        activity.checkDatabaseCallback(CheckVersion.DB_SHOW_LOADING, null, ctrl)
        assertTrue("请稍后" in dialogTexts())
        activity.checkDatabaseCallback((CheckVersion.DB_SHOW_LOADING + CheckVersion.DB_DISMISS_LOADING).toShort(), null, ctrl)
        assertFalse("请稍后" in dialogTexts())
        // Nothing is asserted after this call, so the test only needs it to return without
        // throwing.
        activity.checkDatabaseCallback(0x100.toShort(), null, ctrl)

        // With table_title emptied, bankRows() is 0. Reaching 6 rows after the tap can then only
        // come from the download that the update dialog starts.
        getWritableDatabase().execSQL("DELETE FROM table_title")
        activity.checkDatabaseCallback(CheckVersion.DB_PROMPT_UPDATE, null, ctrl)
        tapInDialog("立刻下载")
        assertTrue(idleUntil { bankRows() == 6 })

        getWritableDatabase().execSQL("DELETE FROM table_title")
        // A key that is not the app's makes the download fail. Its flags go into
        // checkDatabaseCallback, which shows the network-failure dialog, and no rows are written.
        // The retry still reaches 6 rows, so the retry does not reuse this key.
        ctrl.downloadDatabase("not a key") { f, m -> activity.checkDatabaseCallback(f, m, ctrl) }
        assertTrue(idleUntil { "加载失败，请您检查网络后重试" in dialogTexts() })
        assertEquals(0, bankRows())
        tapInDialog("重试")
        assertTrue(idleUntil { bankRows() == 6 })
    }

    @Test
    fun versionChecksMapTheServerStatusToFlags() {
        startApp()
        val saved = HashMap(QuizServer.policy)
        val flags = mutableListOf<Short>()
        // The statuses run 1, 2, 3 and each check adds one flag to the shared list, so flags.size
        // == status waits for this call alone. For example, after app(2) the list holds two flags.
        fun app(status: Int) {
            QuizServer.policy["appStatus"] = status
            CheckVersion().checkAppVersion { f, _ -> flags += f }
            assertTrue(idleUntil { flags.size == status })
        }
        fun bank(status: Int, done: () -> Boolean) {
            getWritableDatabase().execSQL("UPDATE table_title SET title_name = '1' WHERE id = -2")
            QuizServer.policy["bankStatus"] = status
            CheckVersion().checkDatabase("not a key") { f, _ -> flags += f }
            assertTrue(idleUntil(done = done))
        }
        try {
            // QuizServer answers code 115 with appStatus only when the sent versionName differs
            // from appVersion, and with status 0 otherwise.
            QuizServer.policy["appVersion"] = "1.0.2"
            (1..3).forEach(::app)
            assertEquals(listOf(CheckVersion.APK_FORCED_UPDATE, CheckVersion.APK_PROMPT_UPDATE, CheckVersion.APK_NONE_TIPS), flags)
            flags.clear()
            // Bank status 1 maps to DB_PROMPT_UPDATE and status 3 to DB_FORCED_UPDATE. The list
            // was cleared, so the indexes count from the first bank check.
            bank(1) { flags.size == 1 }
            bank(3) { flags.size == 2 }
            assertEquals(listOf(CheckVersion.DB_PROMPT_UPDATE, CheckVersion.DB_FORCED_UPDATE), flags)
            // status 2 downloads at once; the wrong key makes it fail
            bank(2) { flags.size == 3 }
            // Status 2 adds a single flag: the download starts at once, and its failure arrives as
            // one value holding DB_ERROR and DB_DISMISS_LOADING.
            assertEquals((CheckVersion.DB_ERROR + CheckVersion.DB_DISMISS_LOADING).toShort(), flags[2])
        } finally {
            QuizServer.policy.putAll(saved)
        }
    }

    @Test
    fun stackPushesPopsAndReloadsThreePagesToHome() {
        logIn("13100000020")
        val activity = startApp()
        val stack = activity.findViewById<StackLayout>(R.id.stack)
        homeTap(activity, R.id.avatar)
        val user = opened<UserFragment>(activity)
        val about = { assertTrue(idleUntil { user.mAdapter().itemCount == 4 }); idleFor(100); user.row(3).tap(); opened<AboutFragment>(activity) }
        about()
        // Home, user and about make 3 children, and the bottom one is GONE while two pages cover
        // it. After the back, with one page above it, it is VISIBLE again.
        assertEquals(3, stack.childCount)
        assertEquals(View.GONE, stack.getChildAt(0).visibility)
        activity.onBackPressed()
        // The back shows the same UserFragment instance again, not a new one.
        assertTrue(opened<UserFragment>(activity) === user)
        assertEquals(2, stack.childCount)
        assertEquals(View.VISIBLE, stack.getChildAt(0).visibility)
        about()
        stack.reload()
        // reload() collapses the stack to the home page alone. The 300 ms idle lets the animation
        // end before the fragment list and visibility are read.
        assertTrue(idleUntil { stack.childCount == 1 })
        idleFor(300)
        assertEquals(listOf(home(activity)), activity.supportFragmentManager.fragments)
        assertTrue(home(activity).mRoot!!.isShown)
    }

    private fun UserFragment.mAdapter() = mRoot!!.find<androidx.recyclerview.widget.RecyclerView>(R.id.recycler).adapter!!
    /**
     * row() throws through !! when position i is not laid out yet.
     */
    private fun UserFragment.row(i: Int) = mRoot!!.find<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)
        .findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun practiceRestoresSavedInputAndDropsOtherDays() {
        logIn("13100000021")
        val saved = todaysSet(2).mapIndexed { i, word ->
            val input = if (i == 0) word.answer[0] + " x y" + " _".repeat(word.answer.length - 3) else ""
            getWritableDatabase().execSQL("INSERT INTO table_random_record(id, create_date, user_input, answer, submitted) VALUES(?, ?, ?, ?, 0)",
                arrayOf(word.id, word.createDate, input, word.answer))
            input
        }
        getWritableDatabase().execSQL("INSERT INTO table_random_record(id, create_date, answer) VALUES(999, '2000-01-01', 'old')")
        val pager = openPractice(startApp(), R.id.ketIcon)
        assertEquals(saved[0], page(pager, 0).find<TextView>(R.id.showView).text.toString())
        // The show view holds the stored text as saved, while the input field holds only the
        // letters added after the given first letter.
        assertEquals("xy", page(pager, 0).find<EditText>(R.id.input).text.toString())
        // Opening the practice is expected to delete the record dated 2000-01-01, which is not
        // today's.
        assertEquals(0, getReadableDatabase().rawQuery("SELECT id FROM table_random_record WHERE id = 999", null).use { it.count })
    }

    @Test
    fun practiceWithoutServerShowsTheFailureTip() {
        logIn("13100000023")
        val activity = startApp()
        // Stopping the server after startApp lets start-up succeed and fails only the practice
        // request. start() in finally does nothing if the server is already running.
        QuizServer.stop()
        try {
            homeTap(activity, R.id.petIcon)
            assertTrue(idleUntil { "加载失败，请您检查网络后重试" in dialogTexts() })
            assertTrue(top(activity) is HomeFragment)
        } finally {
            QuizServer.start()
        }
    }

    @Test
    fun videoPermissionComparesMemberDateWithServerDate() {
        val id = logIn("13100000022")
        startApp()
        fun check(): Int {
            // A value of -1 means the callback has not run yet.
            var result = -1
            requestUserPermissionStatus(id) { result = it }
            assertTrue(idleUntil { result != -1 })
            return result
        }
        // A membership ending in 2000 gives no permission and one ending in 2099 gives permission.
        // With the server stopped, the result is NETWORK_ERROR.
        QuizServer.setMember(id, "2000-01-01 00:00:00")
        assertEquals(DOES_NOT_HAVE_VIDEO_PERMISSION, check())
        QuizServer.setMember(id, "2099-01-01 00:00:00")
        assertEquals(USE_VIDEO_PERMISSION, check())
        QuizServer.stop()
        try {
            assertEquals(NETWORK_ERROR, check())
        } finally {
            QuizServer.start()
        }
    }

    @Test
    fun apkDownloadResumesAPartAndRestartsAnOversizedFile() {
        QuizServer.start()
        val file = File(RuntimeEnvironment.getApplication().getApkPath())
        val states = mutableListOf<Int>()
        ApkDownloadService.callback = { states += it }
        fun download() {
            states.clear()
            Robolectric.buildService(ApkDownloadService::class.java, Intent()).create().startCommand(0, 1)
            assertTrue(idleUntil { states.lastOrNull() == ApkDownloadService.DOWNLOAD_SUCCESS })
            // After success, the extra 200 ms confirms that no later state follows
            // DOWNLOAD_SUCCESS.
            idleFor(200)
            assertEquals(ApkDownloadService.DOWNLOAD_SUCCESS, states.last())
        }
        // a kept part is not fetched again: its bytes stay as they were
        file.writeBytes(ByteArray(150_000))
        // The package is 200,000 bytes. The kept 150,000 bytes make the server send only the last
        // 50,000 with 206.
        download()
        assertArrayEquals(ByteArray(150_000) + QuizServer.apk.copyOfRange(150_000, QuizServer.apk.size), file.readBytes())
        // a file longer than the package is refused with 416, dropped and fetched whole
        file.writeBytes(QuizServer.apk + ByteArray(100))
        // A 200,100-byte file asks for bytes past the end, so the server answers 416. The file
        // then ends up holding exactly the 200,000 package bytes.
        download()
        assertArrayEquals(QuizServer.apk, file.readBytes())
    }

    @Test
    fun loginRefusesACodeWithoutAVerifiedPhone() {
        val activity = startApp()
        homeTap(activity, R.id.avatar)
        val root = opened<LoginFragment>(activity).mRoot!!
        // With both fields empty, the tap leaves the login page on top. A code alone gets the
        // phone/code toast.
        root.find<View>(R.id.login).tap()
        assertTrue(top(activity) is LoginFragment)
        root.find<EditText>(R.id.captchaEdit).setText("23433111")
        root.find<View>(R.id.login).tap()
        idleFor(500)
        assertEquals("请输入手机号/验证码", toast())
        assertTrue(top(activity) is LoginFragment)
    }

    @Test
    fun bankDownloadKeepsRecordsOfKeptQuestionsAndTakesAnEmptyList() {
        val activity = startApp()
        // Records point at review_id 11 and 99. After the download only 11 is left.
        getWritableDatabase().execSQL("INSERT INTO table_records(id, user_id, review_id, review_flag, category) VALUES('a', '1', 11, 1, 1), ('b', '1', 99, 1, 1)")
        val saved = QuizServer.bank
        QuizServer.bank = saved.replace("[{\"id\": 1, \"year_name\": \"2023\"}]", "[]")
        try {
            var flags: Short = 0
            CheckVersion().downloadDatabase(activity.getString(R.string.RSA)) { f, _ -> flags = f }
            // The wait ends at the first nonzero flag value, because 0 means no callback has run
            // yet.
            assertTrue(idleUntil { flags != 0.toShort() })
            assertEquals((CheckVersion.DB_SUCCESS + CheckVersion.DB_DISMISS_LOADING).toShort(), flags)
        } finally {
            QuizServer.bank = saved
        }
        assertEquals(listOf(11), getReadableDatabase().rawQuery("SELECT review_id FROM table_records", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() })
        assertEquals(0, getReadableDatabase().rawQuery("SELECT id FROM table_year", null).use { it.count })
    }

    @Test
    fun practiceWithPartOfTheSetSavedStartsItAfresh() {
        logIn("13100000024")
        val word = todaysSet(2)[0]
        getWritableDatabase().execSQL("INSERT INTO table_random_record(id, create_date, user_input, answer, submitted) VALUES(?, ?, '', ?, 0)",
            arrayOf(word.id, word.createDate, word.answer))
        val pager = openPractice(startApp(), R.id.ketIcon)
        // Only one of the 15 words has a saved record, so the set is started again. After typing
        // on the second page, the table holds exactly 15 rows.
        pager.setCurrentItem(1, false)
        idleFor(100)
        page(pager, 1).find<EditText>(R.id.input).setText("x")
        assertEquals(15, getReadableDatabase().rawQuery("SELECT id FROM table_random_record", null).use { it.count })
    }

    @Test
    fun videoStartsAgainAfterAPlaybackError() {
        logIn("13100000025", member = true)
        // as on a device, a call the player's state does not allow throws
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val activity = startApp()
        // The video lasts 60,000 ms, takes 10 ms to prepare and fails 300 ms into playback.
        val info = ShadowMediaPlayer.MediaInfo(60_000, 10)
        info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("http://quiz-server.example:8083/video/ket-reading-1.mp4")), info)
        assertTrue(idleUntil { home(activity).mUserInfo.useVideoPermission == true })
        home(activity).mRoot!!.find<androidx.recyclerview.widget.RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(0)!!.itemView.tap()
        val video = opened<VideoFragment>(activity)
        idleFor(1000)
        // The error hits at 300 ms. Playing after the 1,000 ms wait means VideoFragment started
        // playback again.
        assertTrue(idleUntil(3000) { video.player!!.isPlaying })
    }

    @Test
    fun stackWaitsForRunningAnimations() {
        logIn("13100000026")
        val activity = startApp()
        val stack = activity.findViewById<StackLayout>(R.id.stack)
        fun backHome() {
            assertTrue(idleUntil { stack.childCount == 1 })
            // The extra 400 ms confirms that no late animation step changes the one remaining
            // child.
            idleFor(400)
            assertEquals(1, stack.childCount)
            assertEquals(listOf(home(activity)), activity.supportFragmentManager.fragments)
        }
        // a reload asked for during a back waits for the back to end
        homeTap(activity, R.id.avatar)
        opened<UserFragment>(activity)
        activity.onBackPressed()
        stack.reload()
        backHome()
        // a back during a reload's animation leaves it be
        homeTap(activity, R.id.avatar)
        opened<UserFragment>(activity)
        stack.reload()
        activity.onBackPressed()
        backHome()
        // a back during a page's opening animation is kept until the page is in
        homeTap(activity, R.id.avatar)
        idleFor(60)
        // 60 ms after the tap the user page is still opening, and the back is held. backHome then
        // shows the held back still returns to home.
        assertEquals(StackLayout.BREAK_WAIT, stack.backFragment())
        backHome()
        assertTrue(home(activity).mRoot!!.isShown)
    }
}
