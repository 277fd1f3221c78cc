/*
 * One subject's video entry, where each of the three video fields may be null.
 */
package com.talnetor.ketpet.common

data class VideosMenuModel(
        val subject_name: String,
        val video_big: String?,
        val video_long: String?,
        val video_url: String?
)
