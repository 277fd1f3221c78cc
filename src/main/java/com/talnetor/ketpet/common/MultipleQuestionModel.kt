/*
 * Holds a question with its options and status; a non-null onClickListener replaces option rows
 * with a tappable answer line.
 */
package com.talnetor.ketpet.common

import android.view.View

data class MultipleQuestionModel(
        val id: Int,
        val question: String,
        val answer: String?,
        val option: List<OptionModel>?,
        val answerStatus: AnswerStatus,
        val onClickListener: ((View, List<OptionModel>?) -> Unit)? = null

)
