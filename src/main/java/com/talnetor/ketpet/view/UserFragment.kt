/*
 * Shows the signed-in user's nickname and a vertical menu of up to four entries, each pairing an
 * icon, a title from a string array and a click action. initArgs must run first, because
 * initWidget and both lazy dialogs read userInfo and appInfo from the arguments. initWidget sets
 * up the list with an empty adapter, and initData fills it asynchronously. Opening the first entry
 * sets awaitRefresh, which the next onResume turns into a single notifyEvent(1). Signing out goes
 * through a choice dialog and a background request; on success it clears the login in memory and
 * in table_user, then closes the fragment.
 */
package com.talnetor.ketpet.view

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken

import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.Adapter
import com.talnetor.ketpet.common.AppInfo
import com.talnetor.ketpet.common.ChoiceDialog
import com.talnetor.ketpet.common.Fragment
import com.talnetor.ketpet.common.LoadingDialog
import com.talnetor.ketpet.common.StackLayout
import com.talnetor.ketpet.common.UserInfo
import com.talnetor.ketpet.common.async
import com.talnetor.ketpet.common.getWritableDatabase
import com.talnetor.ketpet.common.isUnderReview
import com.talnetor.ketpet.common.jsonFormat
import com.talnetor.ketpet.common.uiThread

class UserFragment : Fragment() {

    /**
     * One menu row; clickCallback receives the view of the clicked row.
     */
    data class UserMenuModel(
            val icon: Int,
            val title: String,
            val clickCallback: (View) -> Unit
    )

    private lateinit var userInfo: UserInfo
    private lateinit var appInfo: AppInfo

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: Adapter<UserMenuModel>

    /**
     * Only the first menu entry's callback sets this; onResume consumes it and resets it.
     */
    private var awaitRefresh = false

    /**
     * Built on first use, so mRoot must already be set; mRoot is cast to ViewGroup here and in
     * choiceDialog.
     */
    internal val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(mRoot!!.context, mRoot as ViewGroup, appInfo.windowWidth)
    }

    /**
     * The confirming action calls signOut; the button labels and the tip are fixed strings.
     */
    private val choiceDialog: ChoiceDialog by lazy {
        ChoiceDialog(mRoot!!.context, mRoot as ViewGroup, appInfo.windowWidth, "\u786E\u8BA4", "\u53D6\u6D88", { signOut() },
                tip = "\u786E\u8BA4\u9000\u51FA\u767B\u5F55\u5417\uFF1F", style = 2)
    }

    override fun initArgs(arguments: Bundle?) {

        // A null Bundle throws NullPointerException, and a Bundle missing either key fails on the
        // !!.
        arguments?.let {
            userInfo = it.getParcelable("key_user_info")!!
            appInfo = it.getParcelable("key_app_info")!!
        } ?: throw NullPointerException()
    }

    override fun initWidget(root: View) {

        root.findViewById<View>(R.id.back).setOnClickListener {
            requestFinish()
        }
        val nicknameText = root.findViewById<TextView>(R.id.nickname)
        root.findViewById<View>(R.id.signOut).setOnClickListener {
            choiceDialog.show()
        }

        // When aboveVersion23 is set, top padding pushes the top frame below the status bar.
        if (appInfo.aboveVersion23) {
            val frame = root.findViewById<View>(R.id.topFrame)
            frame.setPadding(0, appInfo.statusBarHeight, 0, 0)
        }

        nicknameText.text = userInfo.nickname

        mRecyclerView = root.findViewById(R.id.recycler)
        mRecyclerView.layoutManager = LinearLayoutManager(root.context, RecyclerView.VERTICAL, false)

        // The adapter starts empty; initData adds the rows later.
        mAdapter = Adapter(mutableListOf(), this::onItemBind, R.layout.item_user)
        mRecyclerView.adapter = mAdapter
    }

    override fun initData() {

        // icons, titles and callbacks are matched by index 0..3, so the userItem array must hold
        // at least four titles in the same order.
        val icons = arrayOf(R.drawable.v_icon, R.drawable.enquiry, R.drawable.clear, R.drawable.about)
        val titles = resources.getStringArray(R.array.userItem)
        // The first entry passes this fragment's own Bundle unchanged and asks for a refresh once
        // this fragment resumes.
        val callbacks: Array<((View) -> Unit)> = arrayOf({
            val web = WebFragment()
            web.arguments = arguments
            notifyOpen(web, StackLayout.ANIMATOR_SLIDE) {
                awaitRefresh = true
            }
        }, {
            val web = WebFragment()
            // webType goes into a copy, so the shared Bundle of the other items never carries it
            web.arguments = Bundle(arguments)
            web.arguments!!.putInt("webType", 1)

            notifyOpen(web, StackLayout.ANIMATOR_SLIDE)
        }, {
            // The third entry only shows a toast.
            makeToast("\u6E05\u9664\u6210\u529F\uFF01")

        }, {
            val about = AboutFragment()
            about.arguments = arguments
            notifyOpen(about, StackLayout.ANIMATOR_SLIDE)
        })

        // The review flag is asked off the main thread; the items are added on the UI thread.
        async {
            val underReview = isUnderReview
            uiThread {
                // The first entry is left out while the app is under review
                for (i in (if (underReview) 1 else 0)..3) {
                    mAdapter.data.add(UserMenuModel(icons[i], titles[i], callbacks[i]))
                }
                mAdapter.notifyDataSetChanged()
            }
        }


    }

    private fun onItemBind(holder: Adapter.Holder, model: UserMenuModel) {
        val icon = holder.findView<ImageView>(R.id.icon)
        val title = holder.findView<TextView>(R.id.title)

        icon.setImageResource(model.icon)
        title.text = model.title

        // The listener is set again on every bind, so a recycled holder runs the callback of the
        // model it currently shows.
        holder.itemView.setOnClickListener {
            model.clickCallback.invoke(it)
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.user
    }

    override fun onResume() {
        super.onResume()
        // For example, opening the first entry and coming back sends event 1 once; later resumes
        // send nothing until that entry is opened again.
        if (awaitRefresh) {
            notifyEvent(1)
        }
        awaitRefresh = false
    }

    internal fun signOut() {
        // Nothing happens when userId is null.
        userInfo.userId?.let {
            loadingDialog.show()
            async {
                val jsonData = getJson("{\"userId\":\"$it\"}", "112")
                // The request counts as successful only if the response's status is 0
                val success = try {
                    // If parsing fails or the status is missing, the sign-out counts as failed.
                    jsonFormat.fromJson<Map<String, String>>(jsonData, object : TypeToken<Map<String, String>>() {}.type)?.get("status") == "0"
                } catch (e: Exception) { false }
                uiThread {
                    loadingDialog.dismiss()
                    if (success) {
                        userInfo.isLogin = false
                        userInfo.userId = null
                        // The captured id is used here because userId was set to null just above.
                        getWritableDatabase().execSQL("UPDATE table_user SET login_status = 0 WHERE user_id = ?;", arrayOf<Any>(it))
                        requestFinish()
                    } else {
                        makeToast("\u9000\u51FA\u5931\u8D25\uFF0C\u8BF7\u68C0\u67E5\u7F51\u7EDC\u540E\u91CD\u8BD5")
                    }
                }
            }
        }
    }
}
