/*
 * Shows a pager of fill-in-the-word questions and restores each answer the user has typed. The
 * question list is fetched by type and user and matched against answers saved in the
 * `table_random_record` table and in a per-type list cached on the host activity. When the local
 * records do not line up with the fetched questions, both stores are cleared and the load starts
 * again. The pager adapter writes each change of the input into the shared record list. The last
 * page's button marks every record submitted, stores the records, computes a score, posts the
 * counts and opens a summary page.
 */
package com.talnetor.ketpet.view

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.Activity
import com.talnetor.ketpet.common.AppInfo
import com.talnetor.ketpet.common.Fragment
import com.talnetor.ketpet.common.HttpUtil
import com.talnetor.ketpet.common.RandomQuestionMenuModel
import com.talnetor.ketpet.common.RandomQuestionModel
import com.talnetor.ketpet.common.RandomRecordModel
import com.talnetor.ketpet.common.StackLayout
import com.talnetor.ketpet.common.UserInfo
import com.talnetor.ketpet.common.async
import com.talnetor.ketpet.common.jsonFormat
import com.talnetor.ketpet.common.getWritableDatabase
import com.talnetor.ketpet.common.reportErrorLog
import com.talnetor.ketpet.common.uiThread

class RandomQuestion : Fragment() {

    /**
     * Kept as a string because it goes into the request JSON, the activity cache key and the
     * adapter; it is taken from the integer argument "type", with 0 if absent.
     */
    var type: String = "0"
    private lateinit var titleString: String

    private lateinit var appInfo: AppInfo
    private lateinit var userInfo: UserInfo
    private lateinit var loadingView: LoadingView
    private lateinit var lostGroup: Group
    private lateinit var viewPager: ViewPager
    private lateinit var indexView: TextView
    private lateinit var mAdapter: MyPagerAdapter

    /**
     * Requires both parcelables to be present when arguments exist (`!!`); `titleString` stays
     * uninitialised if the bundle is null, and `initWidget` would then fail when it reads it.
     */
    override fun initArgs(arguments: Bundle?) {
        arguments?.let {
            userInfo = it.getParcelable("key_user_info")!!
            appInfo = it.getParcelable("key_app_info")!!
            titleString = it.getString("title", "")
            type = it.getInt("type", 0).toString()
        }
    }

    override fun getLayoutId(): Int = R.layout.random_question

    override fun initWidget(root: View) {
        viewPager = root.findViewById(R.id.viewPager)
        loadingView = root.findViewById(R.id.loading)
        lostGroup = root.findViewById(R.id.lostGroup)
        indexView = root.findViewById(R.id.index)
        val title = root.findViewById<TextView>(R.id.toolbarTitle)

        // The toolbar grows by the status bar height and takes the same amount as top padding, so
        // its contents sit below the status bar.
        if (appInfo.aboveVersion23) {
            val toolbar = root.findViewById<View>(R.id.toolbar)
            with(toolbar.layoutParams as ConstraintLayout.LayoutParams) {
                height += appInfo.statusBarHeight
                toolbar.layoutParams = this
            }
            toolbar.setPadding(0, appInfo.statusBarHeight, 0, 0)
        }

        // Retries the whole load and swaps the error group for the loading view while it runs.
        root.findViewById<View>(R.id.lostRefresh).setOnClickListener {
            initData()
            lostGroup.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
        }
        root.findViewById<View>(R.id.back).setOnClickListener { requestFinish() }

        title.text = titleString

        // The adapter starts empty; `initData` fills `data` and `recordList` later and then calls
        // `notifyDataSetChanged`.
        mAdapter = MyPagerAdapter(mutableListOf(), type, userInfo.userId.orEmpty(), viewPager)
        viewPager.adapter = mAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Shows a one-based counter, for example page index 2 of 10 questions shows
                // "3/10".
                indexView.text = String.format("%d/%d", position + 1, mAdapter.count)
            }
        })
    }

    /**
     * Runs inside `async` and posts all view changes through `uiThread`. An empty response shows
     * the error group. An `IllegalStateException` from any consistency check clears the records
     * and calls this method again. Any other exception shows the error group and reports the
     * error.
     */
    override fun initData() {
        async {
            val userId = if (userInfo.isLogin) {
                userInfo.userId
            } else ""

            val ac = activity as Activity
            // Checked before the request, so the branch below depends on whether this type already
            // has a record list cached on the activity.
            val isOldDataExists = ac.queryDataExists(type)
            val json = HttpUtil.getJson("{\"type\":$type, \"userId\":\"$userId\"}", "134")
            if (TextUtils.isEmpty(json)) {
                uiThread {
                    loadingView.visibility = View.GONE
                    lostGroup.visibility = View.VISIBLE
                }
                return@async
            }

            try {
                val realDB = getWritableDatabase()
                val newData = jsonFormat.fromJson(json, RandomQuestionModel::class.java).titleList!!
                val recordList: MutableList<RandomRecordModel>
                // With a cached list, an equal `createDate` on the first entry means the same
                // question set, so the saved input and submitted flag are copied onto the new
                // questions by position. A different date means a new set: the old rows are
                // deleted by id, and fresh rows and a fresh cache are created.
                if (isOldDataExists) {
                    val oldRecordList = ac.getOldData(type)!! as MutableList<RandomRecordModel>
                    if (oldRecordList[0].createDate == newData[0].createDate) {
                        // A record list of another length fails the same check as a differing id.
                        if (oldRecordList.size != newData.size) throw IllegalStateException("Check failed.")
                        // Ids must match position by position, because the adapter later indexes
                        // `recordList` with the same position as `data`.
                        for ((index, element) in oldRecordList.withIndex()) {
                            if (newData[index].id != element.id) {
                                throw IllegalStateException("Check failed.")
                            }

                            newData[index].apply {
                                userInput = element.userInput
                                isSubmitted = element.submitted
                            }
                        }
                    } else {
                        var condition = ""
                        for (element in oldRecordList)
                            condition += element.id.toString() + ", "
                        // Drops the trailing ", ", for example ids 3 and 7 give "3, 7, " and then
                        // "3, 7".
                        condition = condition.substring(0, condition.length - 2)
                        realDB.execSQL("DELETE FROM table_random_record WHERE id IN ($condition);")

                        recordList = ArrayList()
                        for (element in newData) {
                            realDB.execSQL(
                                "INSERT INTO table_random_record(id, create_date, answer) VALUES(?, ?, ?);",
                                arrayOf<Any?>(element.id, element.createDate, element.answer)
                            )
                            recordList.add(RandomRecordModel(element.id, element.createDate, element.answer))
                        }
                        ac.putOldData(type, recordList)
                    }
                } else {
                    // With no cache, the saved rows for the fetched ids are read back from the
                    // database, or created if there are none.
                    var condition = ""
                    for (element in newData)
                        condition += element.id.toString() + ", "
                    condition = condition.substring(0, condition.length - 2)
                    // INSTR of ", id, " keeps the rows in the order of the fetched ids
                    val cursor = realDB.rawQuery(
                        "SELECT id, create_date, user_input, answer, submitted " +
                            "FROM table_random_record WHERE id IN ($condition) ORDER BY INSTR(?, ', ' || id || ', ');", arrayOf(", $condition, ")
                    )
                    recordList = ArrayList()

                    // The rows must pair one to one with `newData` in order; a wrong id, or fewer
                    // rows than questions, throws and leads to the full reset.
                    if (cursor.moveToFirst()) {
                        var index = 0
                        do {
                            val id = cursor.getInt(cursor.getColumnIndex("id"))
                            val createDate = cursor.getString(cursor.getColumnIndex("create_date"))
                            // A null `user_input` becomes an empty string, which the adapter
                            // treats as not yet answered.
                            val userInput = cursor
                                .getString(cursor.getColumnIndex("user_input")) ?: ""
                            val answer = cursor.getString(cursor.getColumnIndex("answer"))
                            // `submitted` is stored as an integer, and 1 means submitted.
                            val isSubmitted = cursor.getInt(cursor.getColumnIndex("submitted")) == 1

                            if (newData[index].id != id) {
                                cursor.close()
                                throw IllegalStateException("Check failed.")
                            }
                            newData[index].apply {
                                this.userInput = userInput
                                this.isSubmitted = isSubmitted
                            }
                            recordList.add(RandomRecordModel(id, createDate, answer, userInput, isSubmitted))
                            index += 1
                        } while (cursor.moveToNext())
                        if (index != newData.size) {
                            cursor.close()
                            throw IllegalStateException("Check failed.")
                        }
                    } else {
                        // No saved rows exist, so each question gets a new row holding only its
                        // id, date and answer.
                        for (element in newData) {
                            realDB.execSQL(
                                "INSERT INTO table_random_record(id, create_date, answer) VALUES(?, ?, ?);",
                                arrayOf<Any?>(element.id, element.createDate, element.answer)
                            )
                            recordList.add(RandomRecordModel(element.id, element.createDate, element.answer))
                        }
                    }
                    cursor.close()
                    ac.putOldData(type, recordList)
                }

                // The adapter gets the same list instance that is cached on the activity, so input
                // typed later is seen through both.
                uiThread {
                    mAdapter.apply {
                        this.recordList = ac.getOldData(type)!! as MutableList<RandomRecordModel>
                        data.addAll(newData)
                        notifyDataSetChanged()
                    }
                    loadingView.visibility = View.GONE
                }
            } catch (e: Exception) {
                // local records no longer match the fetched questions: clear them and reload
                if (e is IllegalStateException) {
                    // Deletes every row in the table, not just this type's rows. The retry then
                    // finds no rows and inserts fresh ones.
                    getWritableDatabase().execSQL("DELETE FROM table_random_record;")
                    // The cached list goes too, so the retry takes the insert path.
                    ac.longLifeCycleData.remove(type)
                    initData()
                } else {
                    // Any other failure, for example a parse error, stops the load and shows the
                    // refresh option instead of retrying.
                    uiThread {
                        lostGroup.visibility = View.VISIBLE
                        loadingView.visibility = View.GONE
                    }
                    e.printStackTrace()
                    reportErrorLog(e.toString())
                }
            }
        }
    }

    override fun beforeDestroy() {
        closeSoftInput()
    }

    /**
     * Builds one page per question. Page positions match indexes into both `data` and
     * `recordList`, so the two lists must keep the same order.
     */
    private inner class MyPagerAdapter(
        val data: MutableList<RandomQuestionMenuModel>,
        private val type: String,
        private val userId: String,
        private val viewPager: ViewPager
    ) : PagerAdapter() {

        /**
         * Shared by all pages and their listeners; every use resets it with `setLength(0)` before
         * building text.
         */
        private val sb = StringBuilder()
        private var layoutInflater: LayoutInflater? = null
        /**
         * Null until `initData` assigns it; typing and submitting dereference it with `!!` or
         * `requireNotNull`.
         */
        var recordList: MutableList<RandomRecordModel>? = null

        /**
         * The first letter of the answer is given and the user types the rest. For the answer
         * "apple", `maxLen` is 4 and the blank display is "a _ _ _ _".
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            if (layoutInflater == null)
                layoutInflater = LayoutInflater.from(container.context)
            val view = layoutInflater!!.inflate(R.layout.pager_random_quesiton, container, false)

            val answer: String
            val menu = data[position]
            val titleView = view.findViewById<TextView>(R.id.title)
            val questionView = view.findViewById<TextView>(R.id.question)
            val inputView = view.findViewById<EditText>(R.id.input)
            val showView = view.findViewById<TextView>(R.id.showView)
            val submitView = view.findViewById<TextView>(R.id.submit)
            val tipsView = view.findViewById<TextView>(R.id.tips)
            val answerView = view.findViewById<TextView>(R.id.answer)

            titleView.text = menu.titleName
            questionView.text = menu.question
            answer = menu.answer
            val maxLen = answer.length - 1

            sb.setLength(0)
            // A submitted page shows the stored input with spaces removed, plus the correct
            // answer, and hides the submit button.
            if (menu.isSubmitted) {
                tipsView.text = "你的回答："
                showView.text = menu.userInput?.replace(" ", "") ?: ""
                answerView.visibility = View.VISIBLE
                answerView.text = String.format("正确答案：%s", menu.answer)
            } else {
                if (TextUtils.isEmpty(menu.userInput)) {
                    sb.append(answer.substring(0, 1))
                    for (i in 0 until maxLen) {
                        sb.append(" _")
                    }
                    showView.text = sb.toString()
                } else {
                    // Rebuilds the edit text from the saved display string. For "a p p _ _",
                    // `substring(1)` gives " p p _ _", removing " _" gives " p p", and removing
                    // spaces gives "pp".
                    menu.userInput!!.let {
                        showView.text = it
                        inputView.setText(it.substring(1, it.length).replace(" _", "").replace(" ", ""))
                    }
                }
                answerView.visibility = View.GONE
                answerView.text = ""
            }

            // Caps the typed text at `maxLen`, the answer length minus the given first letter, so
            // the blank count `len` below never goes negative.
            inputView.filters = arrayOf(InputFilter.LengthFilter(maxLen))
            inputView.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // Ignores changes once the page is submitted, so stored answers stay fixed.
                    if (menu.isSubmitted)
                        return

                    val input = editable?.toString()
                    input?.let {
                        // Typing "pp" for "apple" gives `len` 2 and the display "a p p _ _"; this
                        // string is saved to the question and to its record.
                        val len = maxLen - it.length
                        sb.setLength(0)
                        sb.append(menu.answer[0])
                        for (i in 0 until it.length) {
                            sb.append(" ").append(it[i])
                        }
                        for (i in 0 until len)
                            sb.append(" _")
                        showView.text = sb.toString()
                        menu.userInput = sb.toString()
                        recordList!![position].userInput = sb.toString()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

            submitView.isClickable = !menu.isSubmitted
            inputView.isClickable = !menu.isSubmitted
            // The last page's button submits all answers; every other page's button moves to the
            // next page.
            if (position == count - 1)
                submitView.text = "提交答案"
            else
                submitView.text = "下一题"
            submitView.visibility = if (menu.isSubmitted) View.GONE else View.VISIBLE
            submitView.setOnClickListener {
                if (position == count - 1) {
                    // Marks every question and record submitted and writes each record's input to
                    // its row. The score counts answers whose input, with spaces removed, equals
                    // the answer exactly, so any unfilled "_" makes that answer wrong. The request
                    // sends the total, correct and wrong counts.
                    async {
                        val tmpList = requireNotNull(recordList)
                        val realDB = getWritableDatabase()
                        for (index in data.indices) {
                            val element = tmpList[index]
                            data[index].isSubmitted = true
                            element.submitted = true
                            realDB.execSQL(
                                "UPDATE table_random_record SET user_input = ?, submitted = 1 WHERE id = ?;",
                                arrayOf<Any?>(element.userInput, element.id)
                            )
                        }

                        var scores = 0
                        for (element in data) {
                            val input = element.userInput?.replace(" ", "")
                            if (input != null && input == element.answer)
                                scores += 1
                        }

                        HttpUtil.getJson(
                            "{\"answerSum\":$count, \"answer_Yes\":$scores, " +
                                    "\"answer_No\":${count - scores}, \"type\":\"$type\", \"userId\":\"$userId\"}", "135"
                        )
                    }

                    // The summary opens without waiting for the `async` block above to finish. It
                    // reuses this fragment's arguments with "flag" set to -1.
                    SummaryFragment().let {
                        arguments!!.putInt("flag", -1)
                        it.arguments = arguments!!
                        // The callback marks all questions submitted, returns to the first page
                        // and forces every page to be rebuilt in its submitted form.
                        notifyOpen(it, StackLayout.ANIMATOR_SCALE) {
                            data.forEach {
                                it.isSubmitted = true
                            }
                            viewPager.currentItem = 0
                            notifyDataSetChanged()
                        }
                    }
                } else {
                    viewPager.setCurrentItem(position + 1, true)
                }
            }

            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Each page is identified by its root view, which is the object returned from
            // `instantiateItem`.
            return view == `object`
        }

        override fun getCount(): Int {
            return data.size
        }

        // Pages are built anew on notifyDataSetChanged, so submitted ones show the answers.
        override fun getItemPosition(`object`: Any): Int = POSITION_NONE

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes only the view; the question and its record stay in the lists.
            container.removeView(`object` as View)
        }
    }
}
