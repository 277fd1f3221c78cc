/*
 * Mutable login state and profile of a user that Android can pass between components through a
 * Parcel. The secondary constructor must read the fields in exactly the order that writeToParcel
 * writes them.
 */
package com.talnetor.ketpet.common

import android.os.Parcel
import android.os.Parcelable

data class UserInfo(
        var isLogin: Boolean,
        var userId: String? = null,
        var nickname: String? = null,
        var phone: String? = null,
        var avatarUrl: String? = null,
        var uuid: String? = null,
        var useVideoPermission: Boolean? = null
) : Parcelable {
    /**
     * Reads fields in writeToParcel's order. The final byte maps -1 to null, 0 to false and any
     * other value to true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte().let { if (it == (-1).toByte()) null else it != 0.toByte() }) {
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeByte(if (isLogin) 1 else 0)
        dest?.writeString(userId)
        dest?.writeString(nickname)
        dest?.writeString(phone)
        dest?.writeString(avatarUrl)
        dest?.writeString(uuid)
        // Stores the nullable Boolean in one byte: -1 for null, 1 for true and 0 for false.
        dest?.writeByte(if (useVideoPermission == null) -1 else if (useVideoPermission!!) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses CREATOR to rebuild a UserInfo from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<UserInfo> {
        override fun createFromParcel(parcel: Parcel): UserInfo {
            return UserInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserInfo?> {
            return arrayOfNulls(size)
        }
    }

}
