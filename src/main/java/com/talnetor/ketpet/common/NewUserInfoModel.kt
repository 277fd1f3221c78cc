/*
 * Bundles a date string with optional user member and detail models.
 */
package com.talnetor.ketpet.common

data class NewUserInfoModel(
        val newDate: String,
        val userMember: UserMemberModel?,
        val menuList: UserDetailModel?
)
