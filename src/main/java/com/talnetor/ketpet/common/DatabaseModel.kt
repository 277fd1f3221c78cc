/*
 * Groups the title, title-question and year lists into one immutable value.
 */
package com.talnetor.ketpet.common

data class DatabaseModel(
    val titleList: List<TitleModel>,
    val titleQuestionList: List<TitleQuestionModel>,
    val yearList: List<YearModel>
)
