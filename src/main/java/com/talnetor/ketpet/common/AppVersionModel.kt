/*
 * Pairs an optional AppVersionMenu, named userBean, with its own status code.
 */
package com.talnetor.ketpet.common

data class AppVersionModel(
    val userBean: AppVersionMenu?,
    val status: Int
)
