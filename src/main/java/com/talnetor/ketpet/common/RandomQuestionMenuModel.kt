/*
 * One question with its answer and date, plus the user's typed input and a submitted flag, which
 * stay mutable and default to empty and false.
 */
package com.talnetor.ketpet.common

data class RandomQuestionMenuModel(val id: Int,
                                   val titleName: String,
                                   val question: String,
                                   val answer: String,
                                   val createDate: String,
                                   var userInput: String? = "", var isSubmitted: Boolean = false)
