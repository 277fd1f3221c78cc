/*
 * Renders a scrollable list of multiple-choice questions inside one vertical LinearLayout, which
 * setData rebuilds on every call. An optional HTML title is parsed with its remote images scaled
 * to the window width and then assigned to its TextView. Each question shows one of two things.
 * The first is inflated option rows that mark themselves right or wrong when tapped; these rows
 * are tracked in viewList and restyled by switchAnsweredView. The second is a single tappable
 * answer line that is handed to the question's own listener. The type field records which kind the
 * last question was, and onInterceptTouchEvent uses it to keep touches away from the parent.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talnetor.ketpet.R
import java.net.HttpURLConnection
import java.net.URL

class MultipleQuestionLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defAttrStyle: Int = 0) : ScrollView(context, attrs, defAttrStyle) {
    /**
     * setData sets this per question, so after a call it reflects only the last question: 1 for a
     * listener-driven answer line, 2 for option rows.
     */
    private var type = 2
    /**
     * The outer index is an answerStatus.index and the inner index is an option's position. The
     * array is sized to data.size, so every index must be below the number of questions.
     */
    private lateinit var viewList: Array<Array<View?>?>
    fun setData(title: String?, data: List<MultipleQuestionModel>, windowWidth: Int) {
        // A ScrollView holds only one direct child, so the previous list is removed before a new
        // one is added.
        if (childCount != 0) this.removeViewAt(0)
        viewList = arrayOfNulls(data.size)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        addView(layout)
        if (title != null) {
            val textView = createTextView(context, 16f)
            async {
                // Fetches each img source over HTTP and scales it to windowWidth, keeping the
                // aspect ratio. For example, a 540x300 image with windowWidth 1080 gets scale 2
                // and bounds of 1080x600.
                val imageGetter = Html.ImageGetter { source: String ->
                    try {
                        val url = URL(source)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        connection.connectTimeout = 10000
                        connection.readTimeout = 5000
                        connection.connect()
                        val drawable = connection.inputStream.use { Drawable.createFromStream(it, "titleImage") }
                        val scaleX = windowWidth / drawable.intrinsicWidth.toFloat()
                        drawable.setBounds(0, 0, (drawable.intrinsicWidth * scaleX).toInt(), (drawable.intrinsicHeight * scaleX).toInt())
                        drawable
                    } catch (e: Exception) {
                        // Any failure, including a malformed source or a zero-width or unreadable
                        // image, returns null.
                        null
                    }
                }
                val richText = Html.fromHtml(title, imageGetter, null)
                uiThread {
                    textView.text = richText
                }
            }
            // The view is added right away, so the title stays empty until the uiThread block sets
            // the parsed text.
            layout.addView(textView)
        }

        for (questionData in data) {
            val questionView = createTextView(context, 15f)
            questionView.text = questionData.question
            layout.addView(questionView)
            // A question with its own listener shows one tappable line instead of option rows and
            // leaves answering to that listener.
            if (questionData.onClickListener != null) {
                val tv = createTextView(context, 15f)
                tv.setTextColor(ContextCompat.getColor(context, R.color.blue))
                if (questionData.answerStatus.isAnswered()) {
                    // An answered listener question must have at least one option, because its
                    // first option's body is what gets shown.
                    val firstOption = questionData.option!![0]
                    val answerBody = SpannableString(firstOption.body)
                    // Colors the last five characters of the first option's body, or all of a
                    // shorter one.
                    answerBody.setSpan(ForegroundColorSpan(ContextCompat.getColor(tv.context, R.color.colorPrimary)), maxOf(0, answerBody.length - 5), answerBody.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    tv.text = answerBody
                } else
                    tv.text = "[......]"
                tv.setOnClickListener {
                    // Passes the tapped view and the whole option list to the listener.
                    questionData.onClickListener.invoke(it, questionData.option)
                }
                layout.addView(tv)
                type = 1
                continue
            }

            type = 2
            // Rows are stored under each option's answerStatus.index but looked up by the
            // question's index in switchAnsweredView, so the two must be equal for restyling to
            // find them.
            viewList[questionData.answerStatus.index] = arrayOfNulls(questionData.option!!.size)
            var optionIndex = 0
            for (optionData in questionData.option) {
                val optionId = optionIndex++
                val viewItem = LayoutInflater.from(context).inflate(R.layout.options_layout, this, false)
                val optionsHead = viewItem.findViewById<OptionsView>(R.id.questionHead)
                val optionBody = viewItem.findViewById<TextView>(R.id.questionBody)
                optionsHead.text = optionData.head
                optionBody.text = optionData.body
                viewList[optionData.answerStatus.index]!![optionId] = viewItem
                layout.addView(viewItem)
                // Runs while rows are still being built; rows not yet inflated are null and
                // switchAnsweredView skips them.
                if (optionData.answerStatus.isAnswered()) switchAnsweredView(questionData)
                viewItem.setOnClickListener {
                    //Clearing the previous selection when the answer is changed
                    if (optionData.answerStatus.isAnswered())
                        for (i in questionData.option) i.selected = false
                    //Selecting an answer
                    optionData.selected = true
                    // The outcome is recorded on the tapped option's own answerStatus before the
                    // whole question is restyled.
                    optionData.answerStatus.setAnswerCorrect(optionData.correct)
                    optionData.answerStatus.setAnswered(true)
                    switchAnsweredView(questionData)
                }
            }
        }

    }

    /**
     * Colors every built row of a question. The picked row gets a pressed background, the correct
     * answer shows blue, a wrong pick shows red, and untouched wrong options go back to gray.
     */
    private fun switchAnsweredView(data: MultipleQuestionModel) {
        val view = viewList[data.answerStatus.index]
        // Returns without change if the question has no row array, the array is empty, or the
        // question has no options.
        if (view == null || view.isEmpty() || data.option == null) return
        for ((optionId, optionData) in data.option.withIndex()) {
            val itemView = view[optionId] ?: continue
            itemView.setBackgroundResource(if (optionData.selected) R.color.transparentPressed else R.color.white)
            val optionsHead = itemView.findViewById<OptionsView>(R.id.questionHead)
            val optionBody = itemView.findViewById<TextView>(R.id.questionBody)
            if (optionData.correct || optionData.selected) {
                optionsHead.setStatusChange(optionData.correct)
                optionBody.setTextColor(ContextCompat.getColor(context,
                        if (optionData.correct) R.color.blue else R.color.red))
            } else {
                optionsHead.clearStatus()
                optionBody.setTextColor(ContextCompat.getColor(context, R.color.textGrayColor))
            }
        }
    }

    /**
     * Builds a full-width, wrap-height TextView with its size in sp, gray text and the same
     * padding on all four sides.
     */
    private fun createTextView(context: Context, textSize: Float): TextView {
        val textView = TextView(context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        textView.setTextColor(ContextCompat.getColor(context, R.color.textGrayColor))
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = resources.getDimensionPixelSize(R.dimen.questionTitlePadding)
        textView.setPadding(padding, padding, padding, padding)
        textView.layoutParams = params
        return textView
    }

    init {
        this.isScrollbarFadingEnabled = true
    }

    /**
     * When the last question was a listener line, asks the parent not to intercept so this view
     * keeps the gesture. Whether this view intercepts is still decided by ScrollView.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (type == 1)
            parent.requestDisallowInterceptTouchEvent(true)
        return super.onInterceptTouchEvent(ev)
    }
}
