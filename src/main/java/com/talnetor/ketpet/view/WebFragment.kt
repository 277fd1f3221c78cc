/*
 * Shows a WebView page in one of two modes: a payment page for the logged-in user, or an invite
 * page whose URL and title come from a JSON request. initWidget and initData read fields set in
 * initArgs, so initArgs must run first. In payment mode, a WeChat pay link is handed to another
 * app, after which the fragment calls notifyRefresh and closes. If the invite lookup fails, the
 * lost group is shown, and its refresh button runs initData again.
 */
package com.talnetor.ketpet.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.AppInfo
import com.talnetor.ketpet.common.Fragment
import com.talnetor.ketpet.common.LinearProgress
import com.talnetor.ketpet.common.UserInfo
import com.talnetor.ketpet.common.async
import com.talnetor.ketpet.common.jsonFormat
import com.talnetor.ketpet.common.uiThread

class WebFragment : Fragment(){

    private lateinit var appInfo : AppInfo
    private lateinit var web: WebView
    private lateinit var progress: LinearProgress
    private lateinit var lostGroup: View
    private lateinit var titleView: TextView
    private lateinit var userInfo: UserInfo
    /**
     * A value of 0 selects payment mode and its link-intercepting client. Any other value selects
     * invite mode.
     */
    private var type: Int = 0

    override fun getLayoutId(): Int = R.layout.payment

    override fun initArgs(arguments: Bundle?) {
        // Both parcelables are required. A missing Bundle or entry throws NullPointerException
        // here.
        this.userInfo = arguments!!.getParcelable<UserInfo>("key_user_info")!!
        this.appInfo = arguments.getParcelable<AppInfo>("key_app_info")!!
        type = arguments.getInt("webType", 0)
        // Once webType is removed, a later read of the same Bundle falls back to 0.
        arguments.remove("webType")
    }

    override fun initWidget(root: View) {
        web = root.findViewById(R.id.web)
        progress = root.findViewById(R.id.progress)
        lostGroup = root.findViewById(R.id.lostGroup)
        titleView = root.findViewById(R.id.title)
        root.findViewById<View>(R.id.back).setOnClickListener { requestFinish() }

        // The toolbar grows by the status bar height, and its top padding is set to that height.
        // For example, a 56 px toolbar with a 24 px status bar becomes 80 px tall with 24 px of
        // padding.
        if (appInfo.aboveVersion23) {
            val toolbar = root.findViewById<View>(R.id.toolbar)
            val params = toolbar.layoutParams as LinearLayout.LayoutParams
            params.height = params.height + appInfo.statusBarHeight
            toolbar.layoutParams = params
            toolbar.setPadding(0, appInfo.statusBarHeight, 0, 0)
        }
        root.findViewById<View>(R.id.lostRefresh).setOnClickListener {
            // Hiding the group first means a failed retry can show it again.
            lostGroup.visibility = View.GONE
            initData()
        }

        if (type == 0) {
            web.webViewClient = object : WebViewClient() {

                //如果没有webView的本地代码拦截，则需要在shouldOverrideUrlLoading方法复写，进行拦截。
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // A null URL is reported as handled, so the WebView does not try to load it.
                    if (url == null) return true
                    if (url.startsWith("weixin://wap/pay")) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.data = Uri.parse(url)
                        try {
                            startActivity(intent)
                            // These two calls run only if startActivity did not throw. If it
                            // throws, the toast is shown and the page stays open.
                            notifyRefresh()
                            requestFinish()
                        } catch (e: Exception) {
                            makeToast("需要安装微信才能支付")
                        }

                        return true
                    }
                    // Any other URL is loaded by the WebView itself.
                    return false
                }
            }
        }
        web.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // At 100 the bar is hidden instead of filled. Other values pass through as floats,
                // so 40 becomes 40.0f.
                if (100 == newProgress) {
                    progress.visibility = View.GONE
                } else {
                    progress.setProgress(newProgress.toFloat())
                }
            }
        })
    }

    override fun initData() {
        // A logged-out user gets a toast and the fragment closes before any page loads.
        if (!userInfo.isLogin) {
            makeToast("需要登录")
            requestFinish()
            return
        }
        progress.setProgress(0.0f)
        if (type == 0) {
            val url = "http://api.example:8083/answerKet/user/pays?userId=" + userInfo.userId
            web.loadUrl(url)
            titleView.text = getString(R.string.vipCenter)

        } else {
            async {
                val str = getJson("{}", "116")
                var model: WebModel? = null
                try {
                    // An empty response is thrown so that it follows the same path as a parse
                    // failure.
                    if (TextUtils.isEmpty(str)) throw NullPointerException()
                    model = jsonFormat.fromJson(str, WebModel::class.java)
                } catch (e: Exception) {
                    // an empty or unparseable response leaves the model null
                }
                // Only the first entry is used. A null model, a null list or an empty list all
                // give null here.
                val menu = model?.BannerInviteBean?.firstOrNull()
                if (menu==null){
                    uiThread {
                        progress.setProgress(100.0f)
                        lostGroup.visibility = View.VISIBLE
                    }
                    return@async
                }
                // The WebView and the title are updated through uiThread.
                uiThread {
                    val url = menu.InviteUrl
                    val title = menu.title
                    titleView.text = title
                    web.loadUrl(url)
                }
            }
        }
    }

    internal data class WebMenuModel(
            val InviteUrl: String?,
            val title: String?
    )

    internal data class WebModel(val BannerInviteBean: List<WebMenuModel>?)

}
