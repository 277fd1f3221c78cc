/*
 * Immutable user record in which nickName and faceImg may be null and every other field is
 * required.
 */
package com.talnetor.ketpet.common

data class UserDetailModel(
        val id: String,
        val mac: String,
        val nickName: String?,
        val userAccount: String,
        val faceImg:String?
)
