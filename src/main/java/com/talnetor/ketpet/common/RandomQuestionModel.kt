/*
 * Groups a nullable list of question records with newDate, clock_DateSum and rownum.
 */
package com.talnetor.ketpet.common

data class RandomQuestionModel( val titleList: List<RandomQuestionMenuModel>?,val newDate:String, val clock_DateSum: Int, val rownum: Int)
