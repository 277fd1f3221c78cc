/*
 * Response holding an Int status and a nullable list of VideosTagsModel entries.
 */
package com.talnetor.ketpet.common

data class VideosModel(
        val status: Int,
        val yearVideoList: List<VideosTagsModel>?
)
