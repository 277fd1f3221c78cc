/*
 * Builds a swipeable practice screen from the local database: each row of table_title becomes one
 * ViewPager page, and its rows in table_title_questions become the questions on that page.
 * initArgs must run first, because initWidget and the pager adapter read the window width and
 * status-bar height from the AppInfo it stores. initData reads every title and its questions into
 * MultipleModel objects, builds each question's options according to the title type, and hands the
 * list to MyPagerAdapter. The adapter inflates a different page layout for each type. Answers the
 * user picks are written back into the shared AnswerStatus and OptionModel objects, so a page
 * rebuilt by the pager shows the same state.
 */
package com.talnetor.ketpet.view

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.reflect.TypeToken
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.AnswerStatus
import com.talnetor.ketpet.common.AppInfo
import com.talnetor.ketpet.common.CheckVersion
import com.talnetor.ketpet.common.Fragment
import com.talnetor.ketpet.common.MultipleModel
import com.talnetor.ketpet.common.MultipleQuestionLayout
import com.talnetor.ketpet.common.MultipleQuestionModel
import com.talnetor.ketpet.common.OptionModel
import com.talnetor.ketpet.common.async
import com.talnetor.ketpet.common.jsonFormat
import com.talnetor.ketpet.common.getReadableDatabase
import com.talnetor.ketpet.common.reportErrorLog

/**
 * The base Fragment drives this class through initArgs, initWidget, initData and getLayoutId.
 */
class QuestionsFragment : Fragment() {

    private lateinit var mPager: ViewPager
    private lateinit var mask: View
    /**
     * Holds the window width, status-bar height and version flag that size the toolbar, the
     * question layouts and the options dialog.
     */
    private lateinit var appInfo: AppInfo

    override fun initArgs(bundle: Bundle?) {
        // A missing bundle or a missing "key_app_info" entry throws here, so the fragment must
        // always be created with that argument.
        this.appInfo = bundle!!.getParcelable("key_app_info")!!
    }

    override fun initWidget(root: View) {
        mPager = root.findViewById(R.id.viewPager)
        mask = root.findViewById(R.id.mask)
        val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        // On these versions the toolbar grows by the status-bar height and is top-padded by the
        // same amount, so its background runs under the status bar while its content stays below
        // it; for example 168 px plus a 72 px status bar gives 240 px with 72 px of padding.
        if (appInfo.aboveVersion23) {
            (toolbar.layoutParams as LinearLayout.LayoutParams).apply {
                height += appInfo.statusBarHeight
            }.also {
                // The changed params are assigned back so the toolbar is laid out again with the
                // new height.
                toolbar.layoutParams = it
            }
            toolbar.setPadding(0, appInfo.statusBarHeight, 0, 0)
        }
        root.findViewById<View>(R.id.back).setOnClickListener { requestFinish() }
    }

    override fun initData() {
        val db = getReadableDatabase()
        // Rows with id 0 or below are skipped; the rest become pages in cursor order.
        val cursor = db.rawQuery("SELECT * FROM table_title WHERE id > 0;", null)
        if (cursor.moveToFirst()) {
            val data = mutableListOf<MultipleModel>()
            // Built once and reused for every question row: each option column is a JSON array of
            // string maps.
            val typeToken = object : TypeToken<Array<Map<String, String>>>() {}.type
            do {
                // type 1: image title, 2: question list, 3: text title,
                //      4: choices inside the text, 5: fill in the blanks, others: placeholder page
                val id = cursor.getInt(cursor.getColumnIndex("id"))
                val titleName = cursor.getString(cursor.getColumnIndex("title_name"))
                val optionsJson = cursor.getString(cursor.getColumnIndex("option"))
                val titleImage = cursor.getString(cursor.getColumnIndex("option_image"))
                val titleImageInfo = cursor.getString(cursor.getColumnIndex("image_info"))
                val type = cursor.getInt(cursor.getColumnIndex("type"))
                // A null or empty option column gives no title options; otherwise "cat|dog|bird"
                // splits into three choices.
                val titleOptions = if (TextUtils.isEmpty(optionsJson))
                    null
                else
                    optionsJson.split('|')
                val questions = mutableListOf<MultipleQuestionModel>()

                // The title id is an Int, so interpolating it only ever adds a number to the
                // query.
                val cursorQuestions = db.rawQuery("SELECT id, answer, option, question FROM table_title_questions WHERE title_id = $id;", null)
                if (cursorQuestions.moveToFirst()) {
                    // Counts questions within the current title only, from 0, and gives each
                    // AnswerStatus its position on the page.
                    var order = 0
                    do {
                        val questionId = cursorQuestions.getInt(cursorQuestions.getColumnIndex("id"))
                        val questionOption = cursorQuestions.getString(cursorQuestions.getColumnIndex("option"))
                        val questionAnswer = cursorQuestions.getString(cursorQuestions.getColumnIndex("answer"))
                        val question = cursorQuestions.getString(cursorQuestions.getColumnIndex("question"))
                        var optionModels: List<OptionModel>? = null
                        val answerStatus = AnswerStatus(order)
                        var function: ((View, List<OptionModel>?) -> Unit)? = null
                        when (type) {
                            // Types 1 and 3 get a single option with an empty head whose body is
                            // the stored answer. Tapping the blank lets the user pick one of the
                            // title's options, which marks it answered and correct only when the
                            // pick equals that answer exactly.
                            1, 3 -> {
                                optionModels = OptionModel("", questionAnswer, false, answerStatus).let { listOf(it) }
                                function = ShowAnswerDialogAction(this, titleOptions, questionAnswer)
                            }
                            2, 4 -> {
                                // A null or empty option column leaves optionModels null. A JSON
                                // parse failure is reported and leaves an empty list, since the
                                // list is assigned before parsing.
                                if (!questionOption.isNullOrEmpty()) {
                                    val options = mutableListOf<OptionModel>()
                                    optionModels = options
                                    try {
                                        val elements: Array<Map<String, String>>? = jsonFormat
                                                .fromJson(questionOption, typeToken)
                                        if (elements != null && elements.isNotEmpty()) {
                                            elements.forEachIndexed { index, map ->
                                                val correct = map["correct"] == "1"
                                                val content = map["content"] ?: ":)"
                                                // Letters follow the array order, so the first
                                                // element is "A" and the third is "C"; an element
                                                // with correct equal to "1" is marked correct, and
                                                // one without content shows ":)".
                                                options.add(OptionModel(('A' + index).toString(), content, correct, answerStatus))
                                            }
                                        }
                                    } catch (e: Exception) {
                                        reportErrorLog(e.toString())
                                    }
                                }
                            }
                            // Fill-in pages keep the raw option column as the body of a single
                            // option, which the page reads for its visible prefix.
                            5 -> optionModels = OptionModel("", questionOption, false, answerStatus).let { listOf(it) }
                            else -> {
                            }
                        }
                        // Questions of any other type still get a model, with null options and no
                        // click action.
                        questions.add(MultipleQuestionModel(questionId, question, questionAnswer, optionModels, answerStatus, function))
                        order++
                    } while (cursorQuestions.moveToNext())
                }
                cursorQuestions.close()
                data.add(MultipleModel(id, type, titleName, titleOptions, titleImage, titleImageInfo, questions))
            } while (cursor.moveToNext())
            // The adapter is set only when at least one title row exists; otherwise the pager
            // stays empty.
            val adapter = MyPagerAdapter(data)
            mPager.adapter = adapter
        } else {
            // Runs only when table_title has no rows with id above 0, and its callback ignores
            // both results.
            CheckVersion().checkDatabase(getString(R.string.RSA)) { _, _ -> }
        }
        cursor.close()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_multiple
    }

    /**
     * One blank in a type-4 passage: content is the text before the blank, suffix is what the
     * blank shows (the dotted placeholder or the answer text), and onClick receives the same Lines
     * so it can change its suffix.
     */
    internal data class Lines(var content: String,
                              var options: List<OptionModel>?,
                              var suffix: String,
                              val onClick: (Lines) -> Unit)

    /**
     * Each page view is also the key the pager stores: instantiateItem returns the view,
     * isViewFromObject compares it, and destroyItem removes it.
     */
    private inner class MyPagerAdapter(private val data: List<MultipleModel>) : PagerAdapter() {
        override fun getCount(): Int {
            return data.size
        }

        fun createImageGetter(): Html.ImageGetter {
            // Every image tag in the HTML titles gets a null drawable, so no image is fetched for
            // them.
            return Html.ImageGetter { null }
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val model = data[position]
            val view: View
            when {
                model.type == 1 -> {
                    view = LayoutInflater.from(container.context).inflate(R.layout.page_image_multiple, container, false)
                    val head = view.findViewById<TextView>(R.id.head)
                    val multipleLayout = view.findViewById<MultipleQuestionLayout>(R.id.multipleLayout)
                    val image = view.findViewById<ImageView>(R.id.image)
                    // The image loads only when image_info is present, even though the URL comes
                    // from option_image.
                    if (model.titleImageInfo != null) {
                        Glide.with(image).load(model.titleImage).addListener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                return false
                            }

                            // Returning false from both callbacks lets Glide place the drawable or
                            // handle the failure as usual; requestLayout makes the page measure
                            // again once the real image size is known.
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                view.requestLayout()
                                return false
                            }
                        }).into(image)
                    }
                    // The HTML is parsed inside async, and head.post sets the result on the UI
                    // thread; the type 3, 4 and 5 pages do the same.
                    async {
                        val text = Html.fromHtml(model.title, createImageGetter(), null)
                        head.post { head.text = text }
                    }
                    multipleLayout.apply {
                        setData(null, model.multipleModel, appInfo.windowWidth)
                    }
                }
                model.type == 2 -> {
                    // For question-list pages the MultipleQuestionLayout is the whole page and
                    // also draws the title.
                    view = MultipleQuestionLayout(container.context).apply {
                        setData(model.title, model.multipleModel, appInfo.windowWidth)
                    }
                }
                model.type == 3 -> {
                    view = layoutInflater.inflate(R.layout.page_text_multiple, container, false)
                    val head = view.findViewById<TextView>(R.id.head)
                    if (model.title != null) {
                        async {
                            val text = Html.fromHtml(model.title, createImageGetter(), null)
                            head.post { head.text = text }
                        }
                    }
                    val multipleLayout = view.findViewById<MultipleQuestionLayout>(R.id.multipleLayout)
                    val options = view.findViewById<TextView>(R.id.options)
                    // On text-title pages the value from the option_image column is shown as plain
                    // text above the questions.
                    options.text = model.titleImage
                    multipleLayout.apply {
                        setData(null, model.multipleModel, appInfo.windowWidth)
                    }
                }
                model.type == 4 -> {
                    // A type-4 page is built in code: a ScrollView holds a vertical column with
                    // the HTML head and one passage TextView that holds all blanks.
                    view = ScrollView(container.context)
                    val linearLayout = LinearLayout(container.context).apply {
                        orientation = LinearLayout.VERTICAL
                    }
                    view.addView(linearLayout)
                    if (model.title != null) {
                        val head = TextView(container.context)
                        linearLayout.addView(head)
                        async {
                            val text = Html.fromHtml(model.title, createImageGetter(), null)
                            head.post { head.text = text }
                        }
                        val title = TextView(container.context).apply {
                            // LinkMovementMethod is needed for the ClickableSpans set by reload to
                            // receive taps.
                            movementMethod = LinkMovementMethod.getInstance()
                            textSize = 16.0f
                            setLineSpacing(0F, 1.4F)
                            setTextColor(ContextCompat.getColor(context, R.color.textGrayColor))
                        }
                        linearLayout.addView(title)

                        val lineList = mutableListOf<Lines>()
                        // Declared var because the click handler replaces it with a rebuilt
                        // builder after every pick.
                        var titleText = StringBuilder()

                        model.multipleModel!!.forEachIndexed { index, it ->
                            val question = if (index > 0) " ${it.question.replace("............", "")}" else it.question.replace("............", "")
                            // A question without options gets an empty suffix, so reload adds no
                            // clickable span for it.
                            val clickText = if (it.option === null) "" else "............"
                            val clickAction = { lines: Lines ->
                                val options = lines.options
                                if (!options.isNullOrEmpty()) {
                                    // The single shared dialog gets a fresh list on each tap, so
                                    // each OptionsDialogModel callback closes over this blank's
                                    // Lines and options.
                                    optionsDialog.setData(options.mapIndexed { optionIndex, option ->
                                        OptionsDialogModel(option.body, optionIndex) { selected ->
                                            val chosen = options[selected.index]
                                            // A correct pick shows only its body; a wrong one
                                            // shows "picked, correct", for example "went, goes",
                                            // and reload later colors the part before the correct
                                            // answer red.
                                            lines.suffix = if (chosen.correct) chosen.body else "${chosen.body}, ${options.find { b -> b.correct }?.body
                                                    ?: ""}"
                                            // recorded, so a rebuilt page shows the same result
                                            options.forEach { o -> o.selected = o === chosen }
                                            chosen.answerStatus.setAnswered(true)
                                            chosen.answerStatus.setAnswerCorrect(chosen.correct)
                                            // The passage is rebuilt from every line in order,
                                            // because the suffix length changed and all later span
                                            // offsets move with it.
                                            titleText = StringBuilder()
                                            lineList.forEach { line -> titleText.append(line.content).append(line.suffix) }
                                            title.text = reload(lineList, titleText.toString())
                                        }
                                    })
                                    optionsDialog.show()
                                }
                            }
                            val element = Lines(question, it.option, clickText, clickAction)
                            // When the pager rebuilds an answered page, the suffix is restored
                            // from the stored flags in the same format the click handler writes,
                            // using the option marked selected as the wrong pick.
                            if (it.answerStatus.isAnswered) {
                                element.suffix = if (it.option !== null) {
                                    val correct = it.option.find { b -> b.correct }?.body ?: ""
                                    if (it.answerStatus.answerCorrect) correct else "${it.option.find { b -> b.selected }?.body
                                            ?: ""}, $correct"
                                } else ""
                            }
                            lineList.add(element)
                            titleText.append(question).append(element.suffix)
                        }

                        // Content and suffix were appended in the same order as lineList, which
                        // reload relies on to compute span offsets.
                        title.text = reload(lineList, titleText.toString())
                    }
                }
                model.type == 5 -> {
                    view = layoutInflater.inflate(R.layout.page_fill_blanks, container, false)
                    val head = view.findViewById<TextView>(R.id.head)
                    val linearLayout = view.findViewById<LinearLayout>(R.id.linearLayout)
                    async {
                        val text = Html.fromHtml(model.title, createImageGetter(), null)
                        head.post { head.text = text }
                    }
                    model.multipleModel!!.forEach {
                        val item = layoutInflater.inflate(R.layout.item_fill_blank, linearLayout, false)
                        val question = item.findViewById<TextView>(R.id.question)
                        val showOutside = item.findViewById<TextView>(R.id.showOutside)
                        val input = item.findViewById<EditText>(R.id.input)
                        val answerView = item.findViewById<TextView>(R.id.answerView)
                        question.text = it.question
                        // The visible text starts as the raw option column for this question.
                        showOutside.text = it.option!![0].body
                        // The typed part is one character shorter than the answer, because the
                        // first character of the option body is shown as a fixed prefix.
                        val optionSize = it.answer!!.length - 1
                        // For example, if the body starts with "a" and the answer is "apple", the
                        // input takes at most 4 characters, and typing "pple" shows "apple".
                        val holder = it.option[0].body[0].toString()
                        input.filters = arrayOf(InputFilter.LengthFilter(optionSize))
                        var selectText = ""
                        if (it.answerStatus.isAnswered) {
                            selectText = it.option[0].head.substring(1, it.option[0].head.length)
                        }
                        input.addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                            }

                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            }

                            override fun afterTextChanged(s: Editable?) {
                                val typed = s?.toString() ?: ""
                                showOutside.text = holder + typed
                                // The answer is revealed only when the input reaches its maximum
                                // length, whatever characters were typed.
                                if (typed.length == optionSize) {
                                    answerView.text = it.answer
                                }
                            }
                        })
                        if (selectText.isNotEmpty()) {
                            // The restored text goes through the TextWatcher added above, so it
                            // also updates showOutside and can reveal the answer.
                            input.post { input.setText(selectText) }
                        }
                        linearLayout.addView(item)
                    }
                }
                else -> {
                    // Any other type gets a centered placeholder page that shows the type and id.
                    view = TextView(container.context).apply {
                        setTextColor(Color.BLACK)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, container.context.resources.getDimension(R.dimen.titleSize))
                        text = "type : ${model.type}, id : ${model.id}"
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        gravity = Gravity.CENTER
                    }
                }
            }
            container.addView(view)
            return view
        }

        /**
         * Walks the lines in the order their text was appended, moving past each content and
         * adding a clickable span over each non-empty suffix.
         */
        fun reload(lineList: List<Lines>, content: String): SpannableString {
            val spannable = SpannableString(content)
            var start = 0
            lineList.forEach {
                // Example: content "I " (2) and the 12-character placeholder give a span from 2 to
                // 14; the next content then starts at 14.
                start += it.content.length
                if (it.suffix.isNotEmpty()) {
                    val end = start + it.suffix.length
                    spannable.setSpan(object : ClickableSpan() {
                        override fun onClick(view: View) {
                            // The span calls the line's own handler with itself, which reopens the
                            // dialog for that blank.
                            it.onClick(it)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            // keeps the surrounding text style instead of the default link style
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    if (it.suffix.contains(", ")) {
                        try {
                            // Only a "picked, correct" suffix is split; with suffix "went, goes"
                            // from 10 to 20, the red span covers 10 to 16, that is "went, ", and
                            // leaves "goes" in the normal color.
                            val wrong = it.suffix.split(", ")[1]
                            spannable.setSpan(ForegroundColorSpan(Color.RED), start, end - wrong.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                        } catch (ignore: Exception) {
                        }
                    }
                    // Suffix text takes up offsets too, so the next line's content starts right
                    // after it.
                    start = end
                }
            }
            return spannable
        }
    }

    /**
     * Built on first use and shared by every type-4 blank; it reads mRoot, so it can only be
     * created once the root view exists.
     */
    internal val optionsDialog: OptionsDialog by lazy {
        OptionsDialog(mRoot!!.context, appInfo.windowWidth)
    }
    internal val sb = StringBuilder()
    /**
     * index is the position in the options list, which the callback uses to find the chosen
     * OptionModel.
     */
    data class OptionsDialogModel(val title: String, val index: Int, val onClick: (OptionsDialogModel) -> Unit)

}
