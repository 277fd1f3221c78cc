/*
 * Creates the shared MyDatabase in onCreate; mDB is lateinit, so reading it earlier throws.
 * runUiThread runs the action at once on the main thread, else posts it to the main looper.
 */
package com.talnetor.ketpet

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.talnetor.ketpet.common.MyDatabase

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        mDB = MyDatabase(this)
    }

    companion object {
        lateinit var mDB: MyDatabase

        fun isUiThread() = Looper.myLooper() == Looper.getMainLooper()

        fun runUiThread(action: () -> Unit) {
            if (isUiThread()) action() else Handler(Looper.getMainLooper()).post(action)
        }
    }
}
