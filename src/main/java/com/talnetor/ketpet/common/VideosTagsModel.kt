/*
 * Wraps a nullable list of VideosMenuModel parent entries.
 */
package com.talnetor.ketpet.common

data class VideosTagsModel(
        val subjectVideoParentList: List<VideosMenuModel>?
)
