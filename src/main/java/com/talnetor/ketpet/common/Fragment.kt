/*
 * Base class for the app's fragments that wires lifecycle hooks to overridable steps. Arguments go
 * to initArgs when the fragment attaches, then the view is inflated from getLayoutId and passed to
 * initWidget. It also keeps one reused toast and two optional callbacks: a finish listener fired
 * by notifyRefresh and an event listener fired by notifyEvent. Navigation and closing go through
 * the host, which must be the package's Activity.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.LayoutRes
import kotlin.math.roundToInt

abstract class Fragment : androidx.fragment.app.Fragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs before onCreateView, so subclasses can read arguments before any widget exists; the
        // bundle is null when none were set.
        initArgs(this.arguments)
    }

    private var toast : Toast? = null

    var mRoot : View? = null
        protected set

    protected open fun initArgs(bundle: Bundle?) {}

    @LayoutRes
    protected abstract fun getLayoutId(): Int
    protected open fun initWidget(root : View) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View
    {
        // Passing false means the container attaches the returned view itself.
        val root = inflater.inflate(getLayoutId(), container, false)
        initWidget(root)
        // Assigned only after initWidget returns, so initWidget must use its root parameter rather
        // than mRoot.
        mRoot = root

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    open fun initData() {}
    /**
     * Runs the cleanup hook, then returns false.
     */
    open fun onBackPressed() : Boolean {
        beforeDestroy()
        return false
    }
    protected open fun beforeDestroy() {}

    //无论如何都会弹吐司
    fun makeToast(text : String) {
        // Reuses a single Toast, so a new message replaces the text of the current one instead of
        // queuing another.
        uiThread {
            if (toast == null) {
                toast = Toast.makeText(this.context, text, Toast.LENGTH_SHORT)
            } else {
                toast!!.setText(text)
            }
            toast?.show()
        }
    }

    fun requestFinish() {
        val activity = this.activity
        // Throws if the host is not the package's Activity.
        if (activity !is Activity) throw IllegalArgumentException()
        activity.onBackPressed()
    }

    private var onFinishListener : (() -> Unit)? = null
    protected open fun setOnFinishListener(
        onFinishListener: () -> Unit
    ) {
        this.onFinishListener = onFinishListener
    }
    fun notifyRefresh() {
        this.onFinishListener?.invoke()
    }


    /**
     * OkHttp's execute() is synchronous, so this blocks the calling thread.
     */
    fun getJson(requestBody : String, urlSuffix: String) =
        HttpUtil.getJson(requestBody, urlSuffix)

    /**
     * For example, 10 dp at density 2.75 gives 27.5, which rounds to 28; it returns 0 if resources
     * cannot be read.
     */
    protected fun dp2px(dp : Int) =
        try {
            (dp *
                this.resources.displayMetrics.density)
                .roundToInt()
        } catch (e : Exception) {
            0
        }

    //做完数据后通知
    private var onEventListener : ((flag : Int) -> Unit)? = null
    fun setOnEventListener(onEventListener: (flag : Int) -> Unit) {
        this.onEventListener = onEventListener
    }
    fun notifyEvent(flag: Int) {
        this.onEventListener?.invoke(flag)
    }
    /**
     * The new fragment gets onFinishCall as its finish listener, so its notifyRefresh invokes it,
     * before the host receives the fragment and flag.
     */
    fun notifyOpen(fragment : Fragment, flag: Int, onFinishCall: (() -> Unit)? = null) {
        (this.activity as? Activity ?: throw IllegalArgumentException())
            .apply {
                onFinishCall?.let {
                    fragment.setOnFinishListener(onFinishCall)
                }

                onNewPagerCallback(fragment, flag)
            }
    }

    /**
     * Needs mRoot, so it must run after onCreateView.
     */
    protected fun closeSoftInput() {
        (mRoot!!.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager?)
            ?.hideSoftInputFromWindow(mRoot!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
