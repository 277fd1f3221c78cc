/*
 * Opens the fragment's options dialog for a question and records the chosen answer. Invoking it
 * with a view and option models does nothing when headOption is null. Otherwise it builds one
 * dialog entry per head option, then gives the list to the dialog and shows it. Picking an entry
 * writes the option and the answer into the TextView, colouring the answer part, and marks the
 * first option model as answered and correct or not.
 */
package com.talnetor.ketpet.view

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.OptionModel

internal class ShowAnswerDialogAction(
    private val fragment: QuestionsFragment,
    private val headOption: List<String>?,
    private val qAnswer: String
) : (View, List<OptionModel>?) -> Unit {
    override fun invoke(view: View, optionModels: List<OptionModel>?) {
        headOption?.also { options ->
            val textView = view as TextView
            val list = mutableListOf<QuestionsFragment.OptionsDialogModel>()
            for (i in options.indices) {
                list.add(
                    QuestionsFragment.OptionsDialogModel(options[i], i) {
                        val text = options[i]
                        val s = SpannableString("$text 答案: $qAnswer")
                        textView.run {
                            // With text "A" and answer "B", s is "A 答案: B" (length 7), so the span
                            // starts at 7 - 5 = 2 and colours "答案: B", leaving the space before it
                            // plain.
                            s.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        context, R.color.colorPrimary
                                    )
                                ),
                                s.length - (4 /* " 答案:".length */ + qAnswer.length),
                                s.length,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            textView.text = s
                        }
                        // Only the first model is updated, and a null or empty optionModels throws
                        // here when an option is picked.
                        optionModels!![0].apply {
                            answerStatus.setAnswered(true)
                            // Correctness is exact string equality between the picked option and
                            // qAnswer.
                            answerStatus.setAnswerCorrect(text == qAnswer)
                            body = s.toString()
                        }
                    }
                )
            }
            fragment.optionsDialog.setData(list)
            fragment.optionsDialog.show()
        }
    }

}
