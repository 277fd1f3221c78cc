/*
 * Hosts a stack of fragments in a StackLayout, starting from a home fragment, and runs the
 * question bank and app version checks at startup. initWidget measures the window and status bar
 * into appInfo and loads userInfo; both are lateinit, so the lazily built dialogs, which read
 * appInfo.windowWidth, can only be created after that. Version results arrive as bit flags that
 * choose which dialog to show, and an app download runs through ApkDownloadService, whose static
 * callback reports progress and finally opens the package installer. Back presses pop fragments
 * and restore status text color, and on the last fragment cached answer records are written to the
 * database before finishing.
 */
package com.talnetor.ketpet

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider

import com.talnetor.ketpet.common.Activity
import com.talnetor.ketpet.common.ApkDownloadService
import com.talnetor.ketpet.common.AppInfo
import com.talnetor.ketpet.common.CheckVersion
import com.talnetor.ketpet.common.ChoiceDialog
import com.talnetor.ketpet.common.FLAG_BLACK_STATUS_TEXT_COLOR
import com.talnetor.ketpet.common.FLAG_STATUS_TEXT_COLOR_MASK
import com.talnetor.ketpet.common.FLAG_STATUS_TEXT_COLOR_REVERSE
import com.talnetor.ketpet.common.Fragment
import com.talnetor.ketpet.common.LoadingDialog
import com.talnetor.ketpet.common.RandomRecordModel
import com.talnetor.ketpet.common.StackLayout
import com.talnetor.ketpet.common.TipsDialog
import com.talnetor.ketpet.common.USE_VIDEO_PERMISSION
import com.talnetor.ketpet.common.UserInfo
import com.talnetor.ketpet.common.VIDEO_PERMISSION_MASK
import com.talnetor.ketpet.common.anotherPersonLogin
import com.talnetor.ketpet.common.getApkPath
import com.talnetor.ketpet.common.getUserInfo
import com.talnetor.ketpet.common.getWritableDatabase
import com.talnetor.ketpet.common.reportErrorLog
import com.talnetor.ketpet.common.requestUserPermissionStatus
import com.talnetor.ketpet.view.HomeFragment

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File

class MainActivity : Activity() {

    /**
     * Reading either lateinit field before initWidget assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appInfo : AppInfo
    private lateinit var userInfo : UserInfo

    private lateinit var homeF : HomeFragment

    /**
     * One CheckVersion instance serves both checks and is passed into checkDatabaseCallback, so
     * downloads started from the bank dialogs reuse it.
     */
    private val versionCtrl = CheckVersion()

    internal val choiceDialog by lazy {
        ChoiceDialog(this, stack, appInfo.windowWidth, "立刻更新", "下次再说", style = 1)
    }

    internal val tipsDialog by lazy {
        TipsDialog(this, stack, appInfo.windowWidth, title = "更新提醒")
    }

    // The question bank's tips have their own dialogs, so the app update's are not overwritten
    private val bankChoiceDialog by lazy {
        ChoiceDialog(this, stack, appInfo.windowWidth, "立刻更新", "下次再说", style = 1)
    }

    private val bankTipsDialog by lazy {
        TipsDialog(this, stack, appInfo.windowWidth)
    }

    /**
     * Shared by database loading and APK download progress, so both flows show, retitle and
     * dismiss the same instance.
     */
    private val loadingDialog by lazy {
        LoadingDialog(this, stack, appInfo.windowWidth, "请稍后")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN lets content draw behind the now transparent status bar;
     * the same API 23 check is recorded in AppInfo below together with the bar height.
     */
    override fun initWindow() {
        if (Build.VERSION.SDK_INT >= 23) {
            var flag = window.decorView.systemUiVisibility
            flag = flag or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
            window.decorView.systemUiVisibility = flag
        }
    }

    override fun initWidget() {
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        var height = 0
        // The status bar height is looked up by the framework's dimen name; when no such resource
        // exists the id is 0 and the height stays 0.
        val resourceId = applicationContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId)
        }
        appInfo = AppInfo(point.x, point.y, Build.VERSION.SDK_INT >= 23, height)
        userInfo = getUserInfo()

        // Assigned before the first addFragment call below.
        stack.fragmentManager = supportFragmentManager

        //  设置首页
        val bundle = Bundle().apply {
            putParcelable("key_app_info", appInfo)
            putParcelable("key_user_info", userInfo)
        }
        // The home fragment receives app and user info as Parcelable arguments and reports events
        // back through onFragmentEvent.
        homeF = HomeFragment().apply {
            arguments = bundle
            setOnEventListener(::onFragmentEvent)
        }
        stack.addFragment(homeF, StackLayout.ANIMATOR_SLIDE)
        setStatusTextColor(FLAG_BLACK_STATUS_TEXT_COLOR)

        // useVideoPermission is nullable, so both null and false trigger a check; only true skips
        // it.
        if (userInfo.isLogin && userInfo.useVideoPermission != true) {
            // 检测权限
            checkUserPermission()
        }
    }

	/**
	 * The DB_ERROR retry in checkDatabaseCallback calls this method again, which reruns the app
	 * version check as well.
	 */
	override fun initData() {
        //  检测数据库更新
        versionCtrl.checkDatabase(getString(R.string.RSA)) { flags, msg ->
            checkDatabaseCallback(flags, msg, versionCtrl)
        }

        //  检测APP更新
        versionCtrl.checkAppVersion { flags, title ->
            val f = flags.toInt() and CheckVersion.APK_MASK.toInt()
            val msg = title?: "发现新版本"
            when {
                f and CheckVersion.APK_FORCED_UPDATE.toInt() != 0 -> {
                    //  用户必须升级
                    tipsDialog.setTitle(msg)
                    // The download is tied to the dialog's hide callback rather than to a button.
                    tipsDialog.setOnHideCallback(::startDownload)
                    tipsDialog.show()
                }
                f and CheckVersion.APK_PROMPT_UPDATE.toInt() != 0 -> {
                    //  提示用户是否升级
                    choiceDialog.setTitle(msg)
                    choiceDialog.setClickListener {
                        startDownload()
                    }
                    choiceDialog.show()
                }
                f and CheckVersion.APK_NONE_TIPS.toInt() != 0 -> {
                    //  静默升级
                    startDownload()
                }
            }
        }
	}

    /**
     * With one child left, back saves records and exits; with more, it pops the top fragment.
     */
    override fun backPressed() {
        val size = stack.getChildCount()
        if (size == 1) {
            //  退出前将用户输入及答题是否完成写数据库
            val iterator = longLifeCycleData.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                try {
                    val db = getWritableDatabase()
                    val recordIterator = (entry.value as List<RandomRecordModel>).iterator()
                    while (recordIterator.hasNext()) {
                        val record = recordIterator.next()
                        db.execSQL("UPDATE table_random_record SET user_input = ?, submitted = ? WHERE id = ?;",
                                arrayOf<Any>(record.userInput.toString(), if (record.submitted) 1 else 0, record.id))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    reportErrorLog(e.toString())
                }
            }
            // Runs after the save loop whether or not any write failed.
            clearOldData()
            finish()
        } else {
            // The Int returned by backFragment carries the status text color bits to apply after
            // popping.
            val data = stack.backFragment()
            val content = when {
                // With FLAG_STATUS_TEXT_COLOR_REVERSE set, the two status-text bits are flipped, so
                // black text becomes white.
                data and FLAG_STATUS_TEXT_COLOR_REVERSE != 0 ->
                    (data and FLAG_STATUS_TEXT_COLOR_MASK) xor FLAG_STATUS_TEXT_COLOR_MASK
                else -> data and FLAG_STATUS_TEXT_COLOR_MASK
            }
            setStatusTextColor(content)
        }
    }

    /**
     * While the stack is animating back, nothing is added, but the masked color bits at the end
     * are still applied.
     */
    override fun openFragment(fragment: Fragment, styleFlags: Int) {
        if (!stack.isBacking) {
            // 用户视频解析权限
            if (userInfo.isLogin && userInfo.useVideoPermission != true) {
                // 检测权限
                checkUserPermission()
            }

            if (userInfo.isLogin) {
                // A true result means the session is in use elsewhere: the stack reloads and the
                // user is marked logged out both in memory and in table_user.
                anotherPersonLogin(userInfo) {
                    if (it) {
                        stack.reload()
                        userInfo.isLogin = false
                        Toast.makeText(applicationContext, "您的账号在其他地方登录", Toast.LENGTH_LONG).show()
                        getWritableDatabase().execSQL("UPDATE table_user SET login_status = 0 WHERE user_id = ?;",
                                arrayOf<Any>(userInfo.userId.toString()))
                    }
                }
            }

            fragment.setOnEventListener(::onFragmentEvent)
            // The full styleFlags go here, and the masked color bits are applied again below when
            // nonzero.
            setStatusTextColor(styleFlags)
            stack.addFragment(fragment, styleFlags)
        }
        // 新界面的状态栏字体颜色由这个界面决定
        val sty = styleFlags and FLAG_STATUS_TEXT_COLOR_MASK
        if (sty != 0) {
            setStatusTextColor(sty)
        }
    }

    private fun checkUserPermission() {
        // The !! throws if userId is null; two callers check isLogin first, and the event 1 path
        // relies on the login having just happened.
        val userId = userInfo.userId!!
        requestUserPermissionStatus(userId) {
            // Only the low two bits count. When both are clear, the permission is set to null,
            // meaning unknown, so the next check runs again. Otherwise USE_VIDEO_PERMISSION
            // decides true or false.
            val f = it and VIDEO_PERMISSION_MASK
            if (f != 0) {
                userInfo.useVideoPermission = f and USE_VIDEO_PERMISSION != 0
            } else {
                userInfo.useVideoPermission = null
            }
        }
    }

    /**
     * Only event 1 is handled; any other value is ignored.
     */
    private fun onFragmentEvent(event: Int) {
        when (event) {
            1 -> {
                //  登录之后检测权限
                checkUserPermission()
            }
        }
    }

    internal fun checkDatabaseCallback(flags: Short, msg: String?, ctrl: CheckVersion) {
        // Only bits inside DB_MASK count. Each pass handles the highest-priority set bit, clears
        // it, and recurses on the rest, so DB_SHOW_LOADING or DB_DISMISS_LOADING first shows the
        // loading dialog and then dismisses it in the same call.
        var f = flags.toInt() and CheckVersion.DB_MASK.toInt()
        when {
            f and CheckVersion.DB_SHOW_LOADING.toInt() != 0 -> {
                loadingDialog.show()
                // xor -1 is a bitwise NOT, so only this bit is cleared; for example f =
                // SHOW_LOADING or SUCCESS leaves SUCCESS, and the recursive call then shows the
                // success tip.
                f = f and (CheckVersion.DB_SHOW_LOADING.toInt() xor -1)
            }
            f and CheckVersion.DB_DISMISS_LOADING.toInt() != 0 -> {
                loadingDialog.dismiss()
                f = f and (CheckVersion.DB_DISMISS_LOADING.toInt() xor -1)
            }
            f and CheckVersion.DB_SUCCESS.toInt() != 0 -> {
                bankTipsDialog.setTitle("加载成功")
                bankTipsDialog.setConfirmText(getString(R.string.OK))
                bankTipsDialog.show()
                f = f and (CheckVersion.DB_SUCCESS.toInt() xor -1)
            }
            f and CheckVersion.DB_ERROR.toInt() != 0 -> {
                bankTipsDialog.setTitle("加载失败，请您检查网络后重试")
                bankTipsDialog.setConfirmText("重试")
                // Retrying reruns initData, which restarts both the database and the app check.
                bankTipsDialog.setOnHideCallback { initData() }
                bankTipsDialog.show()
                f = f and (CheckVersion.DB_ERROR.toInt() xor -1)
            }
            f and CheckVersion.DB_PROMPT_UPDATE.toInt() != 0 -> {
                bankTipsDialog.setTitle(msg ?: "题库有更新内容")
                bankTipsDialog.setConfirmText("立刻下载")
                // The callback removes itself first, so a later hide of the shared bankTipsDialog
                // does not start another download; download results feed back into this method
                // through the same ctrl.
                bankTipsDialog.setOnHideCallback {
                    bankTipsDialog.setOnHideCallback(null)
                    ctrl.downloadDatabase(getString(R.string.RSA)) { s, m -> checkDatabaseCallback(s, m, ctrl) }
                }
                bankTipsDialog.show()
                f = f and (CheckVersion.DB_PROMPT_UPDATE.toInt() xor -1)
            }
            f and CheckVersion.DB_FORCED_UPDATE.toInt() != 0 -> {
                bankChoiceDialog.setTitle(msg ?: "题库有更新内容")
                // The download starts only from the choice dialog's click listener.
                bankChoiceDialog.setClickListener {
                    ctrl.downloadDatabase(getString(R.string.RSA)) { s, m ->
                        checkDatabaseCallback(s, m, ctrl)
                    }
                }
                bankChoiceDialog.show()
                f = f and (CheckVersion.DB_FORCED_UPDATE.toInt() xor -1)
            }
            // Bit 0x100 is kept by the mask but has no tip
            else -> f = 0
        }
        // Recursion stops once every handled bit is cleared.
        if (f != 0) {
            checkDatabaseCallback(f.toShort(), msg, ctrl)
        }
    }

    /**
     * callback is a single static slot, so each call replaces the previous handler; it is assigned
     * before the service starts.
     */
    internal fun startDownload() {
        ApkDownloadService.callback = { state ->
            when {
                // States are tested in this order and only the first matching bit is handled.
                state and ApkDownloadService.START_DOWNLOAD != 0 -> {
                    loadingDialog.setTitle("下载中..")
                    loadingDialog.show()
                }
                state and ApkDownloadService.DOWNLOADING != 0 -> {
                    // The flag bit is removed, and the remaining bits hold the percentage. For
                    // example, DOWNLOADING or 50 gives 50.
                    val progress = state xor ApkDownloadService.DOWNLOADING
                    loadingDialog.setTitle("${progress}%")
                }
                state and ApkDownloadService.DOWNLOAD_SUCCESS != 0 -> {
                    loadingDialog.dismiss()
                    val intent = Intent(Intent.ACTION_VIEW)
                    val file = File(getApkPath())
                    val uri = if (Build.VERSION.SDK_INT >= 24) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        FileProvider.getUriForFile(this, "com.talnetor.ketpet.fileProvider", file)
                    } else {
                        Uri.fromFile(file)
                    }
                    intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK lets the installer run in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
                state and ApkDownloadService.DOWNLOAD_FAILED != 0 -> {
                    loadingDialog.dismiss()
                    // Failure reuses the app update tipsDialog, leaving the loading dialog free
                    // for a new attempt.
                    tipsDialog.setTitle("下载失败… 请您检查网络后重试")
                    tipsDialog.setConfirmText(getString(R.string.OK))
                    tipsDialog.show()
                }
            }
        }

        val intent = Intent(this@MainActivity, ApkDownloadService::class.java)
        startService(intent)
    }

    override fun onDestroy() {
        // the download's callback holds this activity and its dialogs
        ApkDownloadService.callback = null
        super.onDestroy()
    }

}
