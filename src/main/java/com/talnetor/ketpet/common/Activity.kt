/*
 * Base activity whose onCreate sets the layout from getLayoutId, then calls initWindow, initWidget
 * and initData in that order, so the later steps can rely on the views existing. The back key goes
 * first to the topmost page of the app's Fragment type and reaches backPressed only if that page
 * does not keep it. A map that lives as long as the activity lets pages store and reuse lists by
 * key.
 */
package com.talnetor.ketpet.common

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

abstract class Activity : AppCompatActivity() {

    /**
     * Per question type, the records of the day's set, kept while the activity lives.
     */
    val longLifeCycleData = HashMap<String, List<*>>()

    @LayoutRes
    protected abstract fun getLayoutId(): Int
    protected abstract fun initWindow()
    protected abstract fun initWidget()
    protected abstract fun initData()
    protected abstract fun backPressed()
    abstract fun openFragment(fragment: Fragment, styleFlags: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initWindow()
        initWidget()
        initData()
    }

    // The top page sees the back key first; it may keep it by returning true.
    override fun onBackPressed() {
        // With no such page, top is null and backPressed runs; a page that returns false also
        // falls through to it.
        val top = supportFragmentManager.fragments.lastOrNull { it is Fragment } as Fragment?
        if (top?.onBackPressed() != true) backPressed()
    }

    fun onNewPagerCallback(fragment: Fragment, flag: Int) {
        openFragment(fragment, flag)
    }

    fun setStatusTextColor(flags: Int) {
        val decor = window.decorView
        // Only the bits under the mask are compared: black text sets the light-status-bar flag,
        // white clears it, and any other value leaves the flags as they are.
        when (flags and FLAG_STATUS_TEXT_COLOR_MASK) {
            FLAG_BLACK_STATUS_TEXT_COLOR -> decor.systemUiVisibility =
                decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            FLAG_WHITE_STATUS_TEXT_COLOR -> decor.systemUiVisibility =
                decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    fun queryDataExists(key: String) = longLifeCycleData.containsKey(key)

    /**
     * Returns null for a key that was never stored.
     */
    fun getOldData(key: String) = longLifeCycleData[key]

    fun putOldData(key: String, list: List<*>) {
        longLifeCycleData[key] = list
    }

    fun clearOldData() {
        longLifeCycleData.clear()
    }
}
