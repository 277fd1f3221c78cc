/*
 * Holds newDate and a list of member records; any of them may be null.
 */
package com.talnetor.ketpet.common

data class CheckPermissionModel(
        val newDate: String?,
        val userVideoMember: List<UserMemberModel?>?
)
