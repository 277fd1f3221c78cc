/*
 * Carries the window size, status-bar height and a version flag between components as a
 * Parcelable; the Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them.
 */
package com.talnetor.ketpet.common

import android.os.Parcel
import android.os.Parcelable

data class AppInfo(
    val windowWidth: Int,
    val windowHeight: Int,
    val aboveVersion23: Boolean,
    val statusBarHeight: Int
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(windowWidth)
        parcel.writeInt(windowHeight)
        // The Boolean travels as one byte, 1 or 0, and reading treats any nonzero byte as true.
        parcel.writeByte(if (aboveVersion23) 1 else 0)
        parcel.writeInt(statusBarHeight)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppInfo> {
        override fun createFromParcel(parcel: Parcel): AppInfo {
            return AppInfo(parcel)
        }

        override fun newArray(size: Int): Array<AppInfo?> {
            return arrayOfNulls(size)
        }
    }

}
