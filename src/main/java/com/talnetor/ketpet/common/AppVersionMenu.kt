/*
 * Plain value holder for an optional message, a version name and a status.
 */
package com.talnetor.ketpet.common

data class AppVersionMenu(
    val msg: String?,
    val versionName: String,
    val status: Int
)
