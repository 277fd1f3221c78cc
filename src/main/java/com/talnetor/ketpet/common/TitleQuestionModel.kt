/*
 * Holds one question with its nullable answer and option text, linked to a title through titleId.
 */
package com.talnetor.ketpet.common

data class TitleQuestionModel(
        val id: Int,
        val answer: String?,
        val option: String?,
        val question: String,
        val titleId: Int
)
