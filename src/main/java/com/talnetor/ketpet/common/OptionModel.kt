/*
 * Holds one answer option's texts, correctness, answer status and selection.
 */
package com.talnetor.ketpet.common

data class OptionModel(
    var head: String,
    var body: String,
    val correct: Boolean,
    val answerStatus: AnswerStatus,
    var selected: Boolean = false
)
