/*
 * One video entry with a required title and subtitle, where videoUrl may be null.
 */
package com.talnetor.ketpet.common

data class VideoListModel(
        val title: String,
        val subtitle: String,
        val videoUrl: String?
)
