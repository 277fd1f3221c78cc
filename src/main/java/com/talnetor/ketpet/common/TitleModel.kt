/*
 * Immutable record of a title entry; the image width and option image fields may be null.
 */
package com.talnetor.ketpet.common

data class TitleModel(
    val id: Int,
    val createDate: String,
    val img_width: String?,
    val option: String,
    val option_img: String?,
    val titleName: String,
    val type: Int,
    val year_id: Int
)
