/*
 * Shows the home screen: a collapsing header that fades as the app bar scrolls, three exam icons
 * that send a logged-in user to a practice or summary page, a reading entry, an avatar that opens
 * the login or user page, and a server-fed list of videos. initArgs must run before the lazy
 * dialogs or click handlers read mUserInfo and mAppInfo, and initWidget must create mAdapter
 * before initData can fill it. Network, JSON parsing and the SQLite record table are handled
 * inside async blocks, and view changes are posted back with uiThread. Several flows write keys
 * such as title, type and url into the fragment's arguments Bundle before passing it to a child
 * page, and read user info back from it in the callback given to notifyOpen.
 */
package com.talnetor.ketpet.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.Activity
import com.talnetor.ketpet.common.Adapter
import com.talnetor.ketpet.common.AppInfo
import com.talnetor.ketpet.common.ChoiceDialog
import com.talnetor.ketpet.common.Fragment
import com.talnetor.ketpet.common.HttpUtil
import com.talnetor.ketpet.common.LoadingDialog
import com.talnetor.ketpet.common.RandomQuestionModel
import com.talnetor.ketpet.common.RandomRecordModel
import com.talnetor.ketpet.common.StackLayout
import com.talnetor.ketpet.common.TipsDialog
import com.talnetor.ketpet.common.UserInfo
import com.talnetor.ketpet.common.VideoListModel
import com.talnetor.ketpet.common.VideosModel
import com.talnetor.ketpet.common.async
import com.talnetor.ketpet.common.isUnderReview
import com.talnetor.ketpet.common.jsonFormat
import com.talnetor.ketpet.common.uiThread
import com.talnetor.ketpet.common.getWritableDatabase
import kotlin.math.abs

class HomeFragment : Fragment() {

    /**
     * Reused buffer for the comma-separated id list in loadLocalRandomRecord; it is emptied with
     * setLength(0) before each use instead of being reallocated.
     */
    private val sb = StringBuilder()

    /**
     * Built on first use, which needs mRoot to be set and mAppInfo loaded; the dialog attaches to
     * the root ViewGroup.
     */
    internal val loadingDialog by lazy {
        LoadingDialog(
                mRoot!!.context,
                mRoot as ViewGroup,
                mAppInfo.windowWidth
        )
    }
    /**
     * Shared by the load-failure path in toCheckInPage and the missing-permission path in onBind,
     * so each caller sets its own title and hide callback before show; otherwise the previous
     * caller's settings would carry over.
     */
    internal val tipsDialog by lazy {
        TipsDialog(
                mRoot!!.context, mRoot as ViewGroup,
                mAppInfo.windowWidth, null,
                "加载失败，请您检查网络后重试"
        )
    }
    /**
     * The confirm action opens WebFragment with this fragment's arguments, and its callback sets
     * awaitRefresh so that onResume later sends event 1.
     */
    internal val choiceDialog by lazy {
        ChoiceDialog(
                mRoot!!.context, mRoot as ViewGroup,
                mAppInfo.windowWidth, "立即购买", "我再想想",
                {
                    val webFragment = WebFragment()
                    webFragment.arguments = arguments
                    notifyOpen(webFragment, StackLayout.ANIMATOR_SLIDE) {
                        awaitRefresh = true
                    }
                },
                null,
                "需要购买后才能观看哦", 1)
    }
    internal lateinit var mUserInfo: UserInfo
    private lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: Adapter<VideoListModel>
    lateinit var mAppInfo: AppInfo
    lateinit var lostParent: View
    /**
     * Starts true, so until a fetch completes, onBind lets any logged-in user open videos whatever
     * useVideoPermission holds. It becomes isUnderReview only after a parse attempt; the early
     * returns on an empty response or a null list leave it unchanged.
     */
    var underReview: Boolean = true
    /**
     * Set by the purchase flow and cleared by the next onResume, so event 1 is sent once.
     */
    var awaitRefresh: Boolean = false

    override fun initArgs(arguments: Bundle?) {
        // Both parcelables are required: a missing Bundle or key throws here.
        mUserInfo = arguments!!.getParcelable<UserInfo>("key_user_info")!!
        mAppInfo = arguments.getParcelable<AppInfo>("key_app_info")!!
    }

    override fun getLayoutId(): Int {
        return R.layout.home
    }

    @SuppressLint("NewApi")
    override fun initWidget(root: View) {
        val title = root.findViewById<View>(R.id._toolbar)
        val yBound: Int
        // On API 23 and above the header is extended under the status bar. The toolbar grows by
        // statusBarHeight and is padded by the same amount, and head is pushed down to match. For
        // example, a 56 px toolbar with a 24 px status bar gives yBound = 80.
        if (mAppInfo.aboveVersion23) {
            val head = root.findViewById<View>(R.id.head)
            val titleLayoutParams = title.layoutParams as CollapsingToolbarLayout.LayoutParams
            titleLayoutParams.height += mAppInfo.statusBarHeight
            title.layoutParams = titleLayoutParams
            title.setPadding(0, mAppInfo.statusBarHeight, 0, 0)
            val headLayoutParams = head.layoutParams as CollapsingToolbarLayout.LayoutParams
            headLayoutParams.setMargins(0, headLayoutParams.topMargin + mAppInfo.statusBarHeight, 0, 0)
            head.layoutParams = headLayoutParams
            yBound = titleLayoutParams.height
        } else {
            yBound = title.layoutParams.height
        }

        mRecyclerView = root.findViewById(R.id.recycler)
        mRecyclerView.layoutManager = LinearLayoutManager(root.context, RecyclerView.VERTICAL, false)
        val list = ArrayList<VideoListModel>()
        // The adapter starts with an empty list, and initData later appends to mAdapter.data.
        mAdapter = Adapter(list, ::onBind, R.layout.item_videos)
        mRecyclerView.adapter = mAdapter

        lostParent = root.findViewById<View>(R.id.lostInternet)
        val head = root.findViewById<View>(R.id.head)
        // Fades head linearly with the collapse. With yBound 80, an offset of -20 gives 60/80 =
        // 0.75, and an offset of -80 gives 0.
        root.findViewById<AppBarLayout>(R.id._appbar).addOnOffsetChangedListener { _, verticalOffset ->
            head.alpha = (yBound - abs(verticalOffset)).toFloat() / yBound
        }

        // The three exam icons differ only in the title, the int type and the type string. A
        // logged-out user is sent to login, and its callback only re-reads mUserInfo from
        // arguments, so the exam page is not opened after login.
        root.findViewById<View>(R.id.petIcon).setOnClickListener {
            val arguments = arguments!!
            if (!mUserInfo.isLogin) {
                val loginFragment = LoginFragment()
                loginFragment.arguments = arguments
                notifyOpen(loginFragment, StackLayout.ANIMATOR_SCALE) {
                    mUserInfo = arguments.getParcelable<UserInfo>("key_user_info")!!
                }
            } else {
                // These keys go into the fragment's own arguments Bundle, so they persist until
                // the next icon tap overwrites them.
                arguments.putString("title", "PET练习题")
                arguments.putInt("type", 1)
                toCheckInPage("1", arguments)
            }
        }
        root.findViewById<View>(R.id.ketIcon).setOnClickListener {
            val arguments = arguments!!
            if (!mUserInfo.isLogin) {
                val loginFragment = LoginFragment()
                loginFragment.arguments = arguments
                notifyOpen(loginFragment, StackLayout.ANIMATOR_SCALE) {
                    mUserInfo = arguments.getParcelable<UserInfo>("key_user_info")!!
                }
            } else {
                arguments.putString("title", "KET练习题")
                arguments.putInt("type", 2)
                toCheckInPage("2", arguments)
            }
        }
        root.findViewById<View>(R.id.fceIcon).setOnClickListener {
            val arguments = arguments!!
            if (!mUserInfo.isLogin) {
                val loginFragment = LoginFragment()
                loginFragment.arguments = arguments
                notifyOpen(loginFragment, StackLayout.ANIMATOR_SCALE) {
                    mUserInfo = arguments.getParcelable<UserInfo>("key_user_info")!!
                }
            } else {
                arguments.putString("title", "FCE练习题")
                arguments.putInt("type", 3)
                toCheckInPage("3", arguments)
            }
        }
        root.findViewById<View>(R.id.readIcon).setOnClickListener {
            val questionsFragment = QuestionsFragment()
            questionsFragment.arguments = arguments
            notifyOpen(questionsFragment, StackLayout.ANIMATOR_SLIDE)
        }
        root.findViewById<View>(R.id.avatar).setOnClickListener {
            if (!mUserInfo.isLogin) {
                val loginFragment = LoginFragment()
                loginFragment.arguments = arguments
                notifyOpen(loginFragment, StackLayout.ANIMATOR_SCALE) {
                    val arguments = arguments!!
                    mUserInfo = arguments.getParcelable<UserInfo>("key_user_info")!!
                }
            } else {
                val userFragment = UserFragment()
                userFragment.arguments = arguments
                notifyOpen(userFragment, StackLayout.ANIMATOR_SLIDE) {
                    val arguments = arguments!!
                    val info = arguments.getParcelable<UserInfo>("key_user_info")!!
                    // The re-read info is stored back into arguments and mUserInfo only when the
                    // login state changed; otherwise the existing mUserInfo is kept.
                    if (info.isLogin != mUserInfo.isLogin) {
                        arguments.putParcelable("key_user_info", info)
                        this.arguments = arguments
                        mUserInfo = info
                    }
                }
            }
        }

        // initData appends to the adapter list rather than replacing it.
        root.findViewById<View>(R.id.retry).setOnClickListener {
            lostParent.visibility = View.GONE
            initData()
        }
    }

    override fun initData() {
        // initData can arrive before initWidget has built the adapter, so it re-posts itself every
        // 200 ms until mAdapter exists.
        if (!::mAdapter.isInitialized) {
            activity?.window?.decorView?.postDelayed(
                    { initData() }, 200
            )
            return
        }

        // Parsed items are collected on the background thread and handed to the adapter's list on
        // the UI thread.
        async {
            val array = ArrayList<VideoListModel>()
            // A null userId is sent as an empty string, and yearId is always 1.
            val inputJson = "{\"yearId\":1, \"userId\":\"${mUserInfo.userId ?: ""}\"}"
            val resultJson = HttpUtil.getJson(inputJson, "133")

            // An empty response shows the lost-connection view and skips the underReview update at
            // the end.
            if (TextUtils.isEmpty(resultJson)) {
                uiThread {
                    lostParent.visibility = View.VISIBLE
                }
                return@async
            }

            try {
                val obj = jsonFormat.fromJson(resultJson, VideosModel::class.java)
                if (obj?.yearVideoList == null) {
                    uiThread {
                        lostParent.visibility = View.VISIBLE
                    }
                    return@async
                }

                // Flattens the nested response: each entry of every year's subjectVideoParentList
                // becomes one row, and years whose list is null are skipped. The subtitle joins
                // video_big and video_long with a full-width bar, giving "A｜B".
                for (i in obj.yearVideoList) {
                    i.subjectVideoParentList?.let {
                        for (j in it) {
                            array.add(
                                    VideoListModel(
                                            title = j.subject_name,
                                            subtitle = String.format("%s｜%s", j.video_big, j.video_long),
                                            videoUrl = j.video_url
                                    )
                            )
                        }
                    }
                }

                uiThread {
                    mAdapter.data.addAll(array)
                    mAdapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                    lostParent.visibility = View.VISIBLE
                }
            }

            underReview = isUnderReview
        }
    }

    /**
     * Binds the title and decides what a tap opens from the login state, useVideoPermission and
     * underReview.
     */
    private fun onBind(holder: Adapter.Holder, model: VideoListModel) {
        holder.findView<TextView>(R.id.itemTitle).text = model.title
        holder.itemView.setOnClickListener {
            if (!mUserInfo.isLogin) {
                val loginFragment = LoginFragment()
                loginFragment.arguments = arguments
                notifyOpen(loginFragment, StackLayout.ANIMATOR_SCALE) {
                    val arguments = arguments!!
                    mUserInfo = arguments.getParcelable<UserInfo>("key_user_info")!!
                }
                return@setOnClickListener
            }
            // With permission true, or underReview true, the video opens. With null, the tips
            // dialog is shown and sends event 1 when hidden. With false and underReview false, the
            // purchase choice is offered.
            if (mUserInfo.useVideoPermission != true && !underReview) {
                if (mUserInfo.useVideoPermission == null) {
                    tipsDialog.setTitle("未能获取您的个人信息，请您稍后重试")
                    tipsDialog.setOnHideCallback {
                        notifyEvent(1)
                    }
                    tipsDialog.show()
                } else choiceDialog.show()
            } else {
                val videosFragment = VideoFragment()
                videosFragment.arguments = arguments
                videosFragment.arguments?.putString("url", model.videoUrl)
                videosFragment.arguments?.putString("title", model.title)
                notifyOpen(videosFragment, StackLayout.ANIMATOR_SCALE)
            }
        }
    }

    /**
     * This does network and database work and is only called from the async block in
     * toCheckInPage, off the UI thread. It returns -1 when the response is empty, fails to parse
     * or has no titleList or an empty one.
     */
    internal fun loadLocalRandomRecord(type: String): Int {
        // Records cached in the Activity for this type settle the result with no network call: 1
        // if the first record was submitted, otherwise 0.
        return if ((activity as Activity).queryDataExists(type)) {
            val randomList = (activity as Activity).getOldData(type) as List<RandomRecordModel>
            if (randomList[0].submitted) 1 else 0
        } else {
            val inputJson = "{\"type\":$type, \"userId\":\"${mUserInfo.userId ?: ""}\"}"
            val resultJson = getJson(inputJson, "134")

            if (TextUtils.isEmpty(resultJson))
                return -1

            val structure: RandomQuestionModel
            try {
                structure = jsonFormat.fromJson(resultJson, RandomQuestionModel::class.java)
            } catch (e: Exception) {
                return -1
            }

            val list = structure.titleList?.takeIf { it.isNotEmpty() }
                    ?: return -1

            // For ids 12, 7 and 30 this builds "12, 7, 30"; removing the last two characters drops
            // the trailing separator, which is safe because list is known to be non-empty.
            sb.setLength(0)
            for (i in list) {
                sb.append(i.id).append(", ")
            }
            sb.setLength(sb.length - 2)

            val db = getWritableDatabase()
            // Deletes rows whose create_date differs from the server's newDate, so the table keeps
            // only the current batch.
            db.execSQL("DELETE FROM table_random_record WHERE create_date != ?;", arrayOf<Any?>(structure.newDate))
            val resultList = ArrayList<RandomRecordModel>()
            // sb holds only numeric ids; INSTR of ", id, " keeps the server's order
            val cursor = db.rawQuery("SELECT * FROM table_random_record WHERE id IN ($sb) ORDER BY INSTR(?, ', ' || id || ', ');", arrayOf(", $sb, "))
            // When any stored rows match, they are returned with their saved user_input and
            // submitted state. Only when none match are all server items inserted fresh, with no
            // user_input or submitted value given.
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getInt(cursor.getColumnIndex("id"))
                    val createDate = cursor.getString(cursor.getColumnIndex("create_date"))
                    val answer = cursor.getString(cursor.getColumnIndex("answer"))
                    val userInput = cursor.getString(cursor.getColumnIndex("user_input")) ?: ""
                    val submitted = cursor.getInt(cursor.getColumnIndex("submitted")) == 1
                    resultList.add(RandomRecordModel(id, createDate, answer, userInput, submitted))
                } while (cursor.moveToNext())
            } else for (data in list) {
                db.execSQL("INSERT INTO table_random_record(id, create_date, answer) VALUES(?, ?, ?);",
                        arrayOf<Any?>(data.id, data.createDate, data.answer))
                resultList.add(RandomRecordModel(data.id, data.createDate, data.answer))
            }
            cursor.close()
            (activity as Activity).putOldData(type, resultList)
            // The status comes from the first record in server order, or from the first inserted
            // item when nothing was stored.
            if (resultList[0].submitted) 1 else 0
        }
    }

    /**
     * Shows the loading dialog and runs the lookup off the UI thread, then dismisses the dialog
     * and maps the result: -1 shows the failure tip with no hide callback, 0 opens RandomQuestion,
     * and 1 opens SummaryFragment, each receiving args.
     */
    internal fun toCheckInPage(type: String, args: Bundle) {
        loadingDialog.show()
        async {
            val ret = loadLocalRandomRecord(type)
            uiThread {
                loadingDialog.dismiss()
                when (ret) {
                    -1 -> {
                        tipsDialog.setTitle("加载失败，请您检查网络后重试")
                        tipsDialog.setOnHideCallback(null)
                        tipsDialog.show()
                    }
                    0 -> {
                        val randomQuestion = RandomQuestion()
                        randomQuestion.arguments = args
                        notifyOpen(randomQuestion, StackLayout.ANIMATOR_SLIDE)
                    }
                    1 -> {
                        val summaryFragment = SummaryFragment()
                        summaryFragment.arguments = args
                        notifyOpen(summaryFragment, StackLayout.ANIMATOR_SLIDE)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Consumes the flag set by the purchase flow, so returning from the web page triggers one
        // refresh event.
        if (awaitRefresh)
            notifyEvent(1)
        awaitRefresh = false
    }
}
