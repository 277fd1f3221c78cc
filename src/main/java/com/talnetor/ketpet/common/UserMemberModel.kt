/*
 * Wraps a single member_date string, which is kept as given and not parsed.
 */
package com.talnetor.ketpet.common

data class UserMemberModel(
        val member_date: String
)
