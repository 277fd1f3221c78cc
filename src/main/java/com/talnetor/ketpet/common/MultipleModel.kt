/*
 * Data class holding one item's id, type, optional title, options and images, plus its
 * MultipleQuestionModel list.
 */
package com.talnetor.ketpet.common

data class MultipleModel constructor(
    val id: Int,
    val type: Int,
    val title: String?,
    val headOption: List<String>?,
    val titleImage: String?,
    val titleImageInfo: String?,
    val multipleModel: List<MultipleQuestionModel>
)
