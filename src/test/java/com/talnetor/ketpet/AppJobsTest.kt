/*
 * Robolectric tests that each drive one user job through the real screens, with QuizServer
 * answering the app's requests. Tests reach failure paths by stopping QuizServer or changing its
 * policy and users, then start it again for the retry. Results are read from the view tree, shown
 * dialogs and toasts, QuizServer's recorded state and the app's SQLite tables. The one test that
 * changes a policy value puts it back in a finally block.
 */
package com.talnetor.ketpet

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.talnetor.ketpet.common.ApkDownloadService
import com.talnetor.ketpet.common.MultipleQuestionLayout
import com.talnetor.ketpet.common.StackLayout
import com.talnetor.ketpet.common.getApkPath
import com.talnetor.ketpet.common.getReadableDatabase
import com.talnetor.ketpet.common.reportErrorLog
import com.talnetor.ketpet.view.AboutFragment
import com.talnetor.ketpet.view.HomeFragment
import com.talnetor.ketpet.view.LoginFragment
import com.talnetor.ketpet.view.PrivacyFragment
import com.talnetor.ketpet.view.QuestionsFragment
import com.talnetor.ketpet.view.RandomQuestion
import com.talnetor.ketpet.view.SummaryFragment
import com.talnetor.ketpet.view.UserFragment
import com.talnetor.ketpet.view.VideoFragment
import com.talnetor.ketpet.view.WebFragment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import quizserver.QuizServer

/** One test a job of the app (shared/jobs.md), each starting where a user starts. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    /**
     * Item view of the home list row at position; it throws if that row has no bound holder.
     */
    private fun item(activity: MainActivity, position: Int) =
        home(activity).mRoot!!.find<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Returns the login_status stored for the phone, or -1 when no user row exists, so a
     * signed-out 0 can be told apart from a missing user.
     */
    private fun userRow(phone: String) = getReadableDatabase()
        .rawQuery("SELECT login_status FROM table_user WHERE phone = ?", arrayOf(phone)).use { if (it.moveToFirst()) it.getInt(0) else -1 }

    @Test
    fun j1_startShowsHomeForTheStoredUser() {
        val id = logIn("13100000001")
        val activity = startApp()
        assertEquals(1, activity.findViewById<StackLayout>(R.id.stack).childCount)
        assertTrue(top(activity) is HomeFragment)
        assertEquals(id, home(activity).mUserInfo.userId)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
    }

    @Test
    fun j2_questionBankFailsWithoutServerThenRetryStoresIt() {
        // The server is stopped before the activity is built, so the first question-bank load
        // fails and the failure dialog offers a retry.
        QuizServer.stop()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(idleUntil { "加载失败，请您检查网络后重试" in dialogTexts() })
        QuizServer.start()
        tapInDialog("重试")
        assertTrue(idleUntil { "加载成功" in dialogTexts() })
        // The retry stores five titles with positive ids and ten questions, plus the title row
        // with id -2.
        assertEquals(5, getReadableDatabase().rawQuery("SELECT id FROM table_title WHERE id > 0", null).use { it.count })
        assertEquals(10, getReadableDatabase().rawQuery("SELECT id FROM table_title_questions", null).use { it.count })
        assertEquals("2", getReadableDatabase().rawQuery("SELECT title_name FROM table_title WHERE id = -2", null)
            .use { it.moveToFirst(); it.getString(0) })
    }

    @Test
    fun j3_promptedAppUpdateDownloadsAndAsksToInstall() {
        // A newer version in the server policy triggers the update prompt; the finally block puts
        // back 1.0.1 even when an assertion fails.
        QuizServer.policy["appVersion"] = "1.0.2"
        try {
            val activity = startApp()
            assertTrue(idleUntil { "发现新版本" in dialogTexts() })
            tapInDialog("立刻更新")
            // Robolectric records started services without running them, so the test takes the
            // intent and runs ApkDownloadService with it by hand.
            val service = shadowOf(activity).nextStartedService
            assertEquals(ApkDownloadService::class.java.name, service.component!!.className)
            Robolectric.buildService(ApkDownloadService::class.java, service).create().startCommand(0, 1)
            // Peeking leaves the intent queued, so the following nextStartedActivity can take it
            // and check it.
            assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW })
            val install = shadowOf(activity).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://com.talnetor.ketpet.fileProvider/apk/kpt.apk", install.dataString)
            // The file at the app's apk path holds exactly the bytes that QuizServer serves.
            assertArrayEquals(QuizServer.apk, File(activity.getApkPath()).readBytes())
        } finally {
            QuizServer.policy["appVersion"] = "1.0.1"
        }
    }

    @Test
    fun j4_videoListShowsLostPanelWithoutServerAndRetryReloads() {
        // With the server stopped, the video list shows the lost-connection panel; a retry after
        // the restart loads the three videos and hides the panel.
        QuizServer.stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lost = home(activity).mRoot!!.find<View>(R.id.lostInternet)
        assertTrue(idleUntil { lost.visibility == View.VISIBLE })
        QuizServer.start()
        homeTap(activity, R.id.retry)
        assertTrue(idleUntil { home(activity).mAdapter.itemCount == 3 })
        assertEquals(listOf("KET 阅读第一讲", "PET 写作技巧", "FCE 听力精讲"), texts(home(activity).mRoot!!.find(R.id.recycler)))
        assertEquals(View.GONE, lost.visibility)
    }

    @Test
    fun j5_memberWatchesAVideo() {
        // A member login grants video permission once the app has checked it.
        logIn("13100000005", member = true)
        val url = "http://quiz-server.example:8083/video/ket-reading-1.mp4"
        // Media of 60 000 ms with a 10 ms preparation delay; the rendering-start info is scheduled
        // 100 ms into playback.
        val info = ShadowMediaPlayer.MediaInfo(60_000, 10)
        info.scheduleInfoAtOffset(100, tv.danmaku.ijk.media.player.IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        var media: ShadowMediaPlayer? = null
        // Keeps the player's shadow so its END state can be checked after back.
        ShadowMediaPlayer.setCreateListener { _, shadow -> media = shadow }
        val activity = startApp()
        // Registers this media as the data source for the video URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), info)
        assertTrue(idleUntil { home(activity).mUserInfo.useVideoPermission == true })
        item(activity, 0).tap()
        val video = opened<VideoFragment>(activity)
        assertTrue(idleUntil { video.player!!.isPlaying })
        val icon = video.mRoot!!.find<ImageView>(R.id.playIcon)
        assertEquals(R.drawable.start, shadowOf(icon.drawable).createdFromResId)
        assertTrue(idleUntil { video.mRoot!!.find<View>(R.id.loadingView).visibility == View.INVISIBLE })
        video.toggleControlViewVisible()
        // Every control's on-screen box must fit within the bounds of the decor view.
        val screen = Rect(0, 0, activity.window.decorView.width, activity.window.decorView.height)
        for (id in listOf(R.id.back, R.id.playIcon, R.id.videoProgress, R.id.time)) {
            val box = Rect().also { screenBox(video.mRoot!!.find(id)).round(it) }
            assertTrue("$box off the screen", screen.contains(box))
        }
        // Tapping the icon pauses playback and swaps the icon to the stop drawable.
        icon.tap()
        assertFalse(video.player!!.isPlaying)
        assertEquals(R.drawable.stop, shadowOf(icon.drawable).createdFromResId)
        // Back closes the video page and leaves the player in END.
        activity.onBackPressed()
        assertEquals(ShadowMediaPlayer.State.END, media!!.state)
        opened<HomeFragment>(activity)
    }

    @Test
    fun j6_unpaidUserIsOfferedThePurchasePage() {
        val id = logIn("13100000006")
        val activity = startApp()
        // Without membership, the video tap shows the purchase dialog instead of playing.
        assertTrue(idleUntil { home(activity).mUserInfo.useVideoPermission == false })
        item(activity, 0).tap()
        assertTrue("需要购买后才能观看哦" in dialogTexts())
        tapInDialog("立即购买")
        val web = opened<WebFragment>(activity)
        val webView = web.mRoot!!.find<WebView>(R.id.web)
        // The pay page loads with the user's id as a query parameter and shows the member-centre
        // title.
        assertEquals("http://api.example:8083/answerKet/user/pays?userId=$id", shadowOf(webView).lastLoadedUrl)
        assertEquals("会员中心", web.mRoot!!.find<TextView>(R.id.title).text.toString())
        // The page's client keeps a payment-scheme URL out of the WebView and starts an activity
        // for it instead.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"))
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun j7_loginWithCaptchaAndSmsCode() {
        val phone = "13912345678"
        val activity = startApp()
        item(activity, 0).tap()
        val root = opened<LoginFragment>(activity).mRoot!!
        // The statement's first clickable span opens the privacy page, and back returns to login.
        val privacy = root.find<TextView>(R.id.privacyStatement)
        (privacy.text as Spanned).getSpans(0, privacy.text.length, ClickableSpan::class.java)[0].onClick(privacy)
        opened<PrivacyFragment>(activity)
        activity.onBackPressed()
        opened<LoginFragment>(activity)

        // A seven-digit phone number is rejected with a toast.
        root.find<EditText>(R.id.phoneEdit).setText("1391234")
        root.find<View>(R.id.getCaptcha).tap()
        assertEquals("请输入正确手机号", toast())
        // a captcha that failed without the server loads on retry; the dialog then serves the phone typed next
        root.find<EditText>(R.id.phoneEdit).setText("13900000001")
        QuizServer.stop()
        root.find<View>(R.id.getCaptcha).tap()
        assertTrue(idleUntil { toast() == "获取失败，请检查网络" })
        QuizServer.start()
        // The captcha dialog stays open after the failure. Its next button fetches again once the
        // server is back, and the loading view hides when the image arrives.
        val dialog = shownDialogs().last().window!!.decorView
        val imageLoading = dialog.find<View>(R.id.imageLoading)
        dialog.find<View>(R.id.nextVerify).tap()
        assertTrue(idleUntil { imageLoading.visibility == View.GONE })
        dialog.find<View>(R.id.cancel).tap()
        root.find<EditText>(R.id.phoneEdit).setText(phone)
        // A second request reuses the same dialog view, so the same loading view is watched.
        root.find<View>(R.id.getCaptcha).tap()
        assertTrue(idleUntil { imageLoading.visibility == View.GONE })
        // An empty code, a wrong code and the right code are tried in turn; a wrong one gives an
        // error toast and loads a fresh image.
        dialog.find<View>(R.id.confirm).tap()
        assertEquals("请输入校验码", toast())
        dialog.find<EditText>(R.id.verifyEdit).setText("abcd")
        dialog.find<View>(R.id.confirm).tap()
        assertTrue(idleUntil { toast() == "验证码输入错误，请重新输入" })
        assertTrue(idleUntil { imageLoading.visibility == View.GONE })
        dialog.find<EditText>(R.id.verifyEdit).setText(QuizServer.captchaCode(phone))
        dialog.find<View>(R.id.confirm).tap()
        val getCaptcha = root.find<TextView>(R.id.getCaptcha)
        // A correct captcha sends the SMS code, and the get-code button switches to its resend
        // label.
        assertTrue(idleUntil { getCaptcha.text.startsWith("重新发送") })

        // A wrong SMS code fails with a toast. The right one signs in, stores login_status 1 and
        // then finds that the user has no video permission.
        root.find<EditText>(R.id.captchaEdit).setText("000001")
        root.find<View>(R.id.login).tap()
        assertTrue(idleUntil { toast() == "验证失败，请稍后重试" })
        root.find<EditText>(R.id.captchaEdit).setText(QuizServer.smsCode(phone))
        root.find<View>(R.id.login).tap()
        opened<HomeFragment>(activity)
        assertTrue(home(activity).mUserInfo.isLogin)
        assertEquals(1, userRow(phone))
        assertTrue(idleUntil { home(activity).mUserInfo.useVideoPermission == false })
    }

    @Test
    fun j8_unknownPermissionIsCheckedAgainAfterTheTip() {
        val id = logIn("13100000008")
        val activity = startApp()
        assertTrue(idleUntil { home(activity).mUserInfo.useVideoPermission == false })
        // With the permission already known to be false, the user becomes a member on the server,
        // which then stops.
        QuizServer.setMember(id, "2099-01-01 00:00:00")
        QuizServer.stop()
        // Opening the reading page while the server is down leaves the permission unknown, as
        // null.
        homeTap(activity, R.id.readIcon)
        opened<QuestionsFragment>(activity)
        assertTrue(idleUntil { home(activity).mUserInfo.useVideoPermission == null })
        activity.onBackPressed()
        opened<HomeFragment>(activity)
        QuizServer.start()
        // Back online, the video tap first shows the unknown-permission tip; confirming it checks
        // again and finds the membership.
        item(activity, 0).tap()
        assertTrue("未能获取您的个人信息，请您稍后重试" in dialogTexts())
        tapInDialog("好的")
        assertTrue(idleUntil { home(activity).mUserInfo.useVideoPermission == true })
    }

    @Test
    fun j9_loginElsewhereSignsThisDeviceOut() {
        val phone = "13100000009"
        logIn(phone)
        val activity = startApp()
        // Signing the same phone up again on the server ends this device's session.
        QuizServer.signUp(phone)
        // The next request, from the reading page, learns of this: a toast appears, the stack goes
        // back to home alone, and login_status is stored as 0.
        homeTap(activity, R.id.readIcon)
        assertTrue(idleUntil { toast() == "您的账号在其他地方登录" })
        assertTrue(idleUntil { activity.findViewById<StackLayout>(R.id.stack).childCount == 1 && top(activity) is HomeFragment })
        assertFalse(home(activity).mUserInfo.isLogin)
        assertEquals(0, userRow(phone))
    }

    @Test
    fun j10_dailySpellingIsTypedAndSubmitted() {
        val id = logIn("13100000010")
        val activity = startApp()
        // Opening practice stores the day's fifteen records in table_random_record; todaysSet(2)
        // is the set this icon opens.
        val pager = openPractice(activity, R.id.ketIcon)
        assertEquals(15, getReadableDatabase().rawQuery("SELECT id FROM table_random_record", null).use { it.count })
        val word = todaysSet(2)[0].answer
        val page = page(pager, 0)
        // The first letter is given and every other letter is a blank: for cat the view reads c _
        // _, and typing at turns it into c a t.
        assertEquals(word[0] + " _".repeat(word.length - 1), page.find<TextView>(R.id.showView).text.toString())
        page.find<EditText>(R.id.input).setText(word.substring(1))
        assertEquals(word.toList().joinToString(" "), page.find<TextView>(R.id.showView).text.toString())
        // Submitting a page moves the pager to the next one.
        page.find<View>(R.id.submit).tap()
        assertEquals(1, pager.currentItem)
        val second = todaysSet(2)[1].answer
        // The second word lacks its last letter, so only the first answer counts as right.
        page(pager, 1).find<EditText>(R.id.input).setText(second.substring(1, second.length - 1))
        pager.setCurrentItem(14, false)
        idleFor(100)
        // The last of the fifteen pages carries the final submit, which opens the summary.
        page(pager, 14).find<TextView>(R.id.submit).apply { assertEquals("提交答案", text.toString()) }.tap()
        opened<SummaryFragment>(activity)
        // The server records a right count of one, every local record is marked submitted, and the
        // input is kept with its spacing.
        assertTrue(idleUntil { QuizServer.scores.any { it.userId == id } })
        assertEquals(1, QuizServer.scores.first { it.userId == id }.right)
        assertTrue(idleUntil {
            getReadableDatabase().rawQuery("SELECT id FROM table_random_record WHERE submitted = 1", null).use { it.count } == 15
        })
        assertEquals(word.toList().joinToString(" "), getReadableDatabase()
            .rawQuery("SELECT user_input FROM table_random_record WHERE answer = ?", arrayOf(word)).use { it.moveToFirst(); it.getString(0) })
    }

    @Test
    fun j11_summaryShowsTheResultAndReopensFromTheIcon() {
        logIn("13100000011")
        val activity = startApp()
        // One right answer out of 15 shows as 6%, since 1/15 = 6.67% is cut down to 6; the rank is
        // 1 and the days count is 1.
        val summary = submitFirstRight(activity, R.id.fceIcon, 3)
        val root = summary.mRoot!!
        assertTrue(idleUntil { root.find<TextView>(R.id.days).text.isNotEmpty() })
        assertEquals(listOf("15题", "6%", "第1名", "1天"), listOf(R.id.today, R.id.rate, R.id.rank, R.id.days).map { root.find<TextView>(it).text.toString() })
        root.find<View>(R.id.viewAnswer).tap()
        val practice = opened<RandomQuestion>(activity)
        // The answer view opens the practice again, with the correct answers shown.
        assertTrue(texts(page(practice.mRoot!!.find(R.id.viewPager), 0)).any { it.startsWith("正确答案：") })
        activity.onBackPressed()
        opened<HomeFragment>(activity)
        // offline, the summary opens with its stats blank
        QuizServer.stop()
        try {
            homeTap(activity, R.id.fceIcon)
            val offline = opened<SummaryFragment>(activity).mRoot!!
            // Waits until no shown dialog holds a text of one space, then reads the rank, which
            // must be blank.
            assertTrue(idleUntil { " " !in dialogTexts() })
            assertEquals("", offline.find<TextView>(R.id.rank).text.toString())
        } finally {
            QuizServer.start()
        }
    }

    @Test
    fun j12_sharingNeedsWeChat() {
        logIn("13100000012")
        val activity = startApp()
        val summary = submitFirstRight(activity, R.id.petIcon, 1)
        assertTrue(idleUntil { summary.mRoot!!.find<TextView>(R.id.rate).text.isNotEmpty() })
        // Tapping the share background when the needed app is not installed ends in a toast.
        summary.mRoot!!.find<View>(R.id.sharedBackground).tap()
        assertTrue(idleUntil { toast() == "需要安装微信哦" })
    }

    @Test
    fun j13_readingQuestionsFromTheLocalBank() {
        val activity = startApp()
        // Emptying table_title makes the reading page load the bank again when it opens, giving
        // six rows.
        getReadableDatabase().execSQL("DELETE FROM table_title")
        homeTap(activity, R.id.readIcon)
        opened<QuestionsFragment>(activity)
        assertTrue(idleUntil { bankRows() == 6 })
        activity.onBackPressed()
        opened<HomeFragment>(activity)
        homeTap(activity, R.id.readIcon)
        // Reopened from the stored bank, the page has five questions.
        val pager = opened<QuestionsFragment>(activity).mRoot!!.find<ViewPager>(R.id.viewPager)
        assertEquals(5, pager.adapter!!.count)
        // A blank shows as [......]; picking library from its dialog puts the choice beside the
        // answer.
        val blank = textViewsOf(page(pager, 0)).first { it.text.toString() == "[......]" }
        blank.tap()
        tapInDialog("library")
        assertEquals("library 答案: library", blank.text.toString())

        pager.setCurrentItem(1, false)
        idleFor(100)
        val options = page(pager, 1) as MultipleQuestionLayout
        val atEight = textViewsOf(options).first { it.text.toString() == "At eight" }
        (atEight.parent as View).tap()
        assertEquals(activity.getColor(R.color.red), atEight.currentTextColor)
        assertEquals(activity.getColor(R.color.blue), textViewsOf(options).first { it.text.toString() == "At seven" }.currentTextColor)

        pager.setCurrentItem(3, false)
        idleFor(100)
        val gaps = textViewsOf(page(pager, 3)).first { it.text.startsWith("My sister") }
        assertEquals("My sister ............ swimming in the sea.", gaps.text.toString())
        (gaps.text as Spanned).getSpans(0, gaps.text.length, ClickableSpan::class.java).single().onClick(gaps)
        assertEquals(listOf("likes", "like"), texts(shownDialogs().last().window!!.decorView))
        tapInDialog("like")
        // After paging away and back, the rebuilt page must still show the pick.
        pager.setCurrentItem(1, false)
        idleFor(100)
        pager.setCurrentItem(3, false)
        idleFor(100)
        assertEquals("My sister like, likes swimming in the sea.",
            textViewsOf(page(pager, 3)).first { it.text.startsWith("My sister") }.text.toString())
    }

    @Test
    fun j14_userCentreShowsMenuAboutAndSignsOut() {
        val phone = "13100000014"
        logIn(phone)
        val activity = startApp()
        homeTap(activity, R.id.avatar)
        val user = opened<UserFragment>(activity)
        val recycler = user.mRoot!!.find<RecyclerView>(R.id.recycler)
        // Waits for the four menu items, then idles before reading the nickname.
        assertTrue(idleUntil { recycler.adapter!!.itemCount == 4 })
        idleFor(100)
        assertEquals("学员", user.mRoot!!.find<TextView>(R.id.nickname).text.toString())
        assertEquals(listOf("会员中心", "咨询查询", "清除缓存", "关于我们"), texts(recycler))
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.tap()
        val enquiry = opened<WebFragment>(activity).mRoot!!
        // The enquiry item opens a web page titled with its name.
        assertTrue(idleUntil { shadowOf(enquiry.find<WebView>(R.id.web)).lastLoadedUrl == "http://quiz-server.example:8083/enquiry" })
        assertEquals("咨询查询", enquiry.find<TextView>(R.id.title).text.toString())
        activity.onBackPressed()
        // the enquiry item tapped while its page closes opens nothing and leaves the VIP item as it is
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.tap()
        opened<UserFragment>(activity)
        // The member-centre item still opens its own page.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.tap()
        assertEquals("会员中心", opened<WebFragment>(activity).mRoot!!.find<TextView>(R.id.title).text.toString())
        activity.onBackPressed()
        opened<UserFragment>(activity)
        // The about item shows the version. Sign-out, once confirmed, returns home signed out with
        // login_status 0.
        recycler.findViewHolderForAdapterPosition(3)!!.itemView.tap()
        assertTrue(texts(opened<AboutFragment>(activity).mRoot!!).any { it.endsWith("v1.01") })
        activity.onBackPressed()
        opened<UserFragment>(activity).mRoot!!.find<View>(R.id.signOut).tap()
        assertTrue("确认退出登录吗？" in dialogTexts())
        tapInDialog("确认")
        opened<HomeFragment>(activity)
        assertFalse(home(activity).mUserInfo.isLogin)
        assertEquals(0, userRow(phone))
    }

    @Test
    fun j15_backPopsPagesAndHomeBackSavesPractice() {
        logIn("13100000015")
        val activity = startApp()
        val pager = openPractice(activity, R.id.ketIcon)
        // Text typed on the first page must survive two back presses: the first pops to home, and
        // the second finishes the activity and saves the text to user_input.
        page(pager, 0).find<EditText>(R.id.input).setText("x")
        val typed = page(pager, 0).find<TextView>(R.id.showView).text.toString()
        activity.onBackPressed()
        opened<HomeFragment>(activity)
        assertEquals(1, activity.findViewById<StackLayout>(R.id.stack).childCount)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(typed, getReadableDatabase().rawQuery("SELECT user_input FROM table_random_record WHERE user_input != ''", null)
            .use { it.moveToFirst(); it.getString(0) })
    }

    @Test
    fun j16_errorReportsReachTheServer() {
        startApp()
        // A reported error log reaches QuizServer's error reports.
        reportErrorLog("java.lang.IllegalStateException: test report")
        assertTrue(idleUntil { "java.lang.IllegalStateException: test report" in QuizServer.errorReports })
    }

    /** Opens the day's practice from a home icon, answers the first word right, submits. */
    private fun submitFirstRight(activity: MainActivity, icon: Int, type: Int): SummaryFragment {
        val pager = openPractice(activity, icon)
        // Answer to the first question in today's set of this type.
        val answer = todaysSet(type)[0].answer
        // The first letter is already shown, so only the rest is typed.
        page(pager, 0).find<EditText>(R.id.input).setText(answer.substring(1))
        // Page 14 is the last of the fifteen and holds the final submit.
        pager.setCurrentItem(14, false)
        idleFor(100)
        page(pager, 14).find<View>(R.id.submit).tap()
        return opened(activity)
    }
}
