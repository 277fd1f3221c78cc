/*
 * Hosts a stack of full-size FrameLayout containers, one per fragment, and animates pushes, pops
 * and a collapse to the first page between the top two. addFragment commits the fragment into a
 * new container and prepares a pair of AnimatorExecutor runnables. The next onLayout hands them
 * the outgoing and incoming views and posts them. backFragment posts a reverse pair whose finish
 * callback removes the top container and fragment, and reload collapses the stack to its first
 * fragment. fragmentLink keeps the fragments in push order, a count of running executors makes
 * backFragment queue requests, and fragmentManager must be set before any add.
 */
package com.talnetor.ketpet.common

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import java.util.LinkedList

/**
 * Every child is measured to the full size of this layout, but onLayout positions at most the top
 * child; while a page is pushed or popped, the executors place the moving views themselves.
 */
class StackLayout @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attr, defStyleAttr) {

    /**
     * Set while a back animation runs; onLayout returns early, backFragment returns 0 and reload
     * retries later until it is cleared.
     */
    @Volatile
    private var backing = false

    /**
     * Fragments in push order, the last one belonging to the top container; code that reaches the
     * entry below the top pops the last two and pushes them back.
     */
    private val fragmentLink = LinkedList<Fragment>()

    /**
     * Both executors are assigned by addFragment and get their views in onLayout; being lateinit,
     * they must exist before onLayout reaches the adding branch.
     */
    private lateinit var outRunnable: AnimatorExecutor

    private lateinit var inRunnable: AnimatorExecutor

    /**
     * Back requests made while executors were running; a finishing executor that leaves the count
     * at zero drops one request and calls backFragment.
     */
    private var waitingRemovedCount = 0

    /**
     * True from addFragment until the incoming executor's callback; it makes onLayout start the
     * push animation instead of laying out the top child.
     */
    private var adding = false

    /**
     * Posted executors that have not reached their last frame: each posted pair adds two and each
     * executor subtracts one when it ends.
     */
    private var invokingThreadCount = 0

    /**
     * When true, the next executor to finish clears it and calls reload.
     */
    private var waitingGotoHome = false

    val isBacking get() = backing

    /**
     * Measures every child at exactly this layout's size, whatever mode the parent's spec has, so
     * each container fills the whole area.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val sWidth = MeasureSpec.getSize(widthMeasureSpec)
        val sHeight = MeasureSpec.getSize(heightMeasureSpec)
        val wSpec = MeasureSpec.makeMeasureSpec(sWidth, MeasureSpec.EXACTLY)
        val hSpec = MeasureSpec.makeMeasureSpec(sHeight, MeasureSpec.EXACTLY)

        for (i in 0 until childCount) getChildAt(i).measure(wSpec, hSpec)

        setMeasuredDimension(sWidth, sHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0 || backing) return

        if (childCount > 1 && adding) {
            // A later layout during the same add leaves the running executors alone.
            if (inRunnable.info.view != null) return
            val nextView = getChildAt(childCount - 2)
            val currentView = getChildAt(childCount - 1)

            // With three or more children the fragment two below the new top is hidden and its
            // view gone, so only the two animating views are drawn. Example: pushing B onto [H, A,
            // B] pops B and A, hides H, then pushes A and B back.
            if (childCount >= 3) {
                val removeNextFragment = fragmentLink.removeLast()
                val removeNextNextFragment = fragmentLink.removeLast()
                val lastFragment = fragmentLink.last
                fragmentManager!!.beginTransaction().hide(lastFragment).commitNow()
                val hiddenView = getChildAt(childCount - 3)
                hiddenView.visibility = View.GONE
                fragmentLink.add(removeNextNextFragment)
                fragmentLink.add(removeNextFragment)
            }

            // The view that was on top animates out and the new container animates in; both
            // executors are posted together and run side by side.
            outRunnable.info.view = nextView
            inRunnable.info.view = currentView
            post(outRunnable)
            post(inRunnable)
            invokingThreadCount += 2
        } else if (childCount == 1) {
            getChildAt(0).layout(l, t, r, b)
        } else {
            getChildAt(childCount - 1).layout(l, t, r, b)
        }
    }

    /**
     * Pushes fragment into a new container on top of the stack. The ANIMATOR_MASK bits of flag
     * choose the transition, and the whole flag is kept in the container's tag, where backFragment
     * reads it to play the reverse.
     */
    fun addFragment(fragment: Fragment, flag: Int) {
        adding = true

        val animType = flag and ANIMATOR_MASK
        // Throws IllegalArgumentException when flag has no ANIMATOR_MASK bit or no manager is set;
        // e.g. flag = ANIMATOR_SLIDE gives animType = 1 shl 24 and passes.
        require(animType != 0 && fragmentManager != null)

        val container =
            FrameLayout(context)
        val customId = View.generateViewId()
        container.tag = flag

        container.setBackgroundColor(Color.WHITE)

        // The container must be in the hierarchy with customId set before commitNow, which looks
        // up the fragment's container by that id.
        addView(container)
        container.id = customId
        // An empty click listener makes the container clickable, so touches on it do not fall
        // through to the containers below.
        container.setOnClickListener {  }

        var transaction = fragmentManager!!.beginTransaction()

        // A fragment that is already added is removed in its own committed transaction, then a
        // fresh transaction adds it to the new container.
        if (fragment.isAdded) {
            transaction.remove(fragment).commitNow()
            transaction = fragmentManager!!.beginTransaction()
        }

        transaction.add(customId, fragment).commitNow()

        fragmentLink.add(fragment)
        // The first fragment gets no animation and is initialised at once.
        if (childCount == 1) {
            fragment.initData()
            return
        }

        //init animation
        val width = measuredWidth
        val height = measuredHeight

        val fromInfo: AnimatorInformationSet
        val toInfo: AnimatorInformationSet

        // Scale: the old page shrinks to 95% while the new one rises from one height below. Slide:
        // the old page moves left by half a width while the new one enters from the right edge.
        // Any other masked value, e.g. 2 shl 24, uses a duration of 1, so both executors jump to
        // their end state on the first frame.
        when (animType) {
            ANIMATOR_SCALE -> {
                fromInfo =
                    AnimatorInformationSet(isScale = true, fromScale = 1f, toScale = 0.95f)
                toInfo = AnimatorInformationSet(
                    fromLeft = 0,
                    fromTop = height,
                    fromRight = width,
                    fromBottom = height shl 1,
                    toLeft = 0,
                    toTop = 0,
                    toRight = width,
                    toBottom = height
                )
            }
            ANIMATOR_SLIDE -> {
                fromInfo = AnimatorInformationSet(
                    fromLeft = 0,
                    fromTop = 0,
                    fromRight = width,
                    fromBottom = height,
                    toLeft = -(width shr 1),
                    toTop = 0,
                    toRight = width shr 1,
                    toBottom = height
                )
                toInfo = AnimatorInformationSet(
                    fromLeft = width,
                    fromTop = 0,
                    fromRight = width shl 1,
                    fromBottom = height,
                    toLeft = 0,
                    toTop = 0,
                    toRight = width,
                    toBottom = height
                )
            }
            else -> {
                fromInfo = AnimatorInformationSet(
                    fromLeft = 0,
                    fromTop = 0,
                    fromRight = width,
                    fromBottom = height,
                    toLeft = 0,
                    toTop = 0,
                    toRight = width,
                    toBottom = height,
                    duration = 1L
                )
                toInfo = AnimatorInformationSet(
                    fromLeft = 0,
                    fromTop = 0,
                    fromRight = width,
                    fromBottom = height,
                    toLeft = 0,
                    toTop = 0,
                    toRight = width,
                    toBottom = height,
                    duration = 1L
                )
            }
        }

        // These executors have no view yet; the layout pass after addView fills in the views and
        // posts them.
        outRunnable = AnimatorExecutor(fromInfo)

        // Only the incoming executor ends the add, initialising the fragment and clearing adding
        // 48 ms after its last frame.
        inRunnable = AnimatorExecutor(toInfo) {
            fragment.initData()
            adding = false
        }
    }

    /**
     * Pops the top page with the reverse of its push animation. Returns 0 when nothing is popped
     * (one child, a back already running, or a container tagged 0 by reload), BREAK_WAIT when the
     * request is queued behind running executors, and otherwise the flag the page was pushed with.
     */
    fun backFragment(): Int {
        if (childCount == 1 || backing) return 0

        val view = getChildAt(childCount - 1)
        val flag = view.tag as Int

        if (flag == 0) return flag
        if (invokingThreadCount > 0) {
            waitingRemovedCount += 1
            return BREAK_WAIT
        }

        val width = measuredWidth
        val height = measuredHeight

        val fromInfo: AnimatorInformationSet
        val toInfo: AnimatorInformationSet

        // Scale drops the top page one height down while the page below grows from 95% back to
        // full; slide moves the top page off to the right while the page below returns from half a
        // width to the left.
        when (flag and ANIMATOR_MASK) {
            ANIMATOR_SCALE -> {
                fromInfo = AnimatorInformationSet(
                    fromLeft = 0,
                    fromTop = 0,
                    fromRight = width,
                    fromBottom = height,
                    toLeft = 0,
                    toTop = height,
                    toRight = width,
                    toBottom = height shl 1
                )
                toInfo = AnimatorInformationSet(isScale = true, fromScale = 0.95f, toScale = 1f)
            }
            ANIMATOR_SLIDE -> {
                fromInfo = AnimatorInformationSet(
                    fromLeft = 0,
                    fromTop = 0,
                    fromRight = width,
                    fromBottom = height,
                    toLeft = width,
                    toTop = 0,
                    toRight = width shl 1,
                    toBottom = height
                )
                toInfo = AnimatorInformationSet(
                    fromLeft = -(width shr 1),
                    fromTop = 0,
                    fromRight = width shr 1,
                    fromBottom = height,
                    toLeft = 0,
                    toTop = 0,
                    toRight = width,
                    toBottom = height
                )
            }
            else -> {
                fromInfo = AnimatorInformationSet(
                    fromLeft = 0,
                    fromTop = 0,
                    fromRight = width,
                    fromBottom = height,
                    toLeft = 0,
                    toTop = 0,
                    toRight = width,
                    toBottom = height,
                    duration = 1L
                )
                toInfo = AnimatorInformationSet(
                    fromLeft = 0,
                    fromTop = 0,
                    fromRight = width,
                    fromBottom = height,
                    toLeft = 0,
                    toTop = 0,
                    toRight = width,
                    toBottom = height,
                    duration = 1L
                )
            }
        }

        fromInfo.view = getChildAt(childCount - 1)
        toInfo.view = getChildAt(childCount - 2)

        // Set before posting so onLayout leaves the moving views to the executors and reload
        // waits.
        backing = true

        val inRunnable = AnimatorExecutor(toInfo)

        // Removes the top view and its fragment, then shows the fragment below the new top, hidden
        // by onLayout during the push, and makes its view visible. E.g. popping B from [H, A, B]
        // leaves [H, A] and shows H again.
        val outRunnable = AnimatorExecutor(fromInfo) {
            removeViewAt(childCount - 1)
            val removeFragment = fragmentLink.removeLast()
            fragmentManager!!.beginTransaction().remove(removeFragment).commitNow()

            if (fragmentLink.size > 1) {
                if (childCount > 1) {
                    val oldLastFragment = fragmentLink.removeLast()
                    val newLastFragment = fragmentLink.last
                    fragmentManager!!.beginTransaction().show(newLastFragment).commitNow()
                    val childView = getChildAt(childCount - 2)
                    childView.visibility = View.VISIBLE
                    fragmentLink.add(oldLastFragment)
                }
            }

            // backing is cleared here, 48 ms after the outgoing executor's last frame, not when
            // the frames end.
            backing = false
        }

        post(inRunnable)
        post(outRunnable)
        invokingThreadCount += 2

        return flag
    }

    /**
     * Collapses the stack to its first fragment: that fragment moves into a new top container that
     * grows upward from the bottom edge while the current page shrinks to 90%. Fragments in
     * between are removed at once; the current page's fragment and view go when the animation
     * ends.
     */
    fun reload() {
        if (childCount == 1) return

        // If a back is in progress, the reload is tried again every 155 ms until the back has
        // finished.
        if (isBacking) {
            postDelayed({
                reload()
            }, 155L)
            return
        }

        val currentView = getChildAt(childCount - 1)

        val container = FrameLayout(
            context
        )
        val customId = View.generateViewId()

        container.setBackgroundColor(Color.WHITE)
        // Tag 0 makes backFragment refuse to pop this container.
        container.tag = 0

        addView(container)
        container.id = customId
        container.setOnClickListener {  }

        val homeFragment = fragmentLink.first
        val lastFragment = fragmentLink.last
        // The first fragment is removed and re-added so its views live in the new top container;
        // its old container at index 0 is dropped in between.
        fragmentManager!!.beginTransaction().remove(homeFragment).commitNow()

        removeViewAt(0)
        fragmentManager!!.beginTransaction().add(customId, homeFragment).commitNow()

        // remove every fragment between the home page and the current page
        val oldIterator = fragmentLink.iterator()
        // Skips the first entry and removes each later one except the last, which stays until the
        // animation ends; e.g. [H, A, B, C] removes A and B.
        oldIterator.run {
            if (hasNext()) {
                next()
                if (hasNext()) {
                    do {
                        val currentFragment = next()
                        if (hasNext()) fragmentManager!!.beginTransaction().remove(currentFragment).commitNow()
                    } while (hasNext())
                }
            }
        }
        // Example: H, A, B and C plus the new container give five children; after index 0 goes,
        // [A, B, C, new] remain, and indices 1 then 0 are removed, leaving C and the new
        // container.
        if (childCount != 2) {
            // The middle views sit below the current page and the new container; they are removed
            // from the top down, so no removal shifts a view still to go.
            val viewsIterator: IntIterator = (childCount - 3 downTo 0).iterator()
            viewsIterator.run {
                if (hasNext()) do { removeViewAt(nextInt()) } while (hasNext())
            }
        }

        // From here fragmentLink holds only the first fragment, though the current page's fragment
        // stays committed until the animation ends.
        fragmentLink.clear()
        fragmentLink.add(homeFragment)

        val inInfo = AnimatorInformationSet(isScale = true, view = currentView, fromScale = 1f, toScale = 0.9f)
        // The container's bottom stays at height while its top moves from height to 0, so it grows
        // from zero height to full.
        val outInfo = AnimatorInformationSet(fromLeft = 0, fromTop = height, fromRight = width, fromBottom = height, toLeft = 0, toTop = 0, toRight = width, toBottom = height, view = container)

        invokingThreadCount += 2
        post(AnimatorExecutor(inInfo))
        // Only the container's executor carries the cleanup; initData on the first fragment comes
        // a further 100 ms after the current view is removed.
        post(AnimatorExecutor(outInfo) {
            fragmentManager!!.beginTransaction().remove(lastFragment).commitNow()
            removeView(currentView)
            postDelayed({
                homeFragment.initData()
            }, 100L)
        })
    }

    /**
     * Start and end bounds for a layout animation, or start and end scale when isScale is set.
     * duration is in the executor's schedule units, not milliseconds.
     */
    private data class AnimatorInformationSet(val fromLeft: Int = 0,
                                              val fromTop: Int = 0,
                                              val fromRight: Int = 0,
                                              val fromBottom: Int = 0,
                                              val toLeft: Int = 0,
                                              val toTop: Int = 0,
                                              val toRight: Int = 0,
                                              val toBottom: Int = 0,
                                              val duration: Long = 135L,
                                              var view: View? = null,
                                              var isScale: Boolean = false,
                                              var fromScale: Float = 0f,
                                              var toScale: Float = 0f)

    /**
     * Runs one animation as a self-reposting Runnable: each run applies the state for the current
     * progress, then posts itself again until progress reaches 1.
     */
    private inner class AnimatorExecutor (val info: AnimatorInformationSet, var onFinished: (() -> Unit)? = null): Runnable {
        /**
         * Linear interpolation truncated toward zero; e.g. from 0, diff -540 and fraction 0.5 give
         * -270.
         */
        private fun calc(from: Int, diff: Int, scalePercent: Float) = (from + 1.0f * diff * scalePercent).toInt()

        private val frames = 10f

        private var schedule = frames

        override fun run() {
            // With duration 1 the first run already gives 10, clamped to 1, so the animation ends
            // in one frame.
            var percent = schedule / info.duration
            if (percent > 1.0f) percent = 1.0f

            if (info.isScale) {
                val toScale = info.toScale - info.fromScale
                val scale = info.fromScale + toScale * percent
                info.view?.scaleX = scale
                info.view?.scaleY = scale
            } else {
                val toLeft = info.toLeft - info.fromLeft
                val toTop = info.toTop - info.fromTop
                val toRight = info.toRight - info.fromRight
                val toBottom = info.toBottom - info.fromBottom

                val left = calc(info.fromLeft, toLeft, percent)
                val top = calc(info.fromTop, toTop, percent)
                val right = calc(info.fromRight, toRight, percent)
                val bottom = calc(info.fromBottom, toBottom, percent)

                // Calling layout() directly places the view without onLayout, which leaves the
                // animating views alone while adding or backing.
                info.view?.layout(left, top, right, bottom)

            }

            // the step shrinks as the animation progresses, easing it out
            schedule += if (percent < 0.95f) frames - (frames - 3.5f) * percent +
                        (5 - 5 * percent)
            else frames - (frames - 1.05f) * percent

            // With the default 135 the first run gives percent ≈ 0.074 and a step of 15 − 11.5 ×
            // 0.074 ≈ 14.1; at 0.95 and above the step is 10 − 8.95 × percent, about 1.4 at 0.96.
            // Runs repeat every 10 ms until percent reaches 1.
            if (percent < 1f) postDelayed(this, frames.toLong())
            else {
                // Every executor decrements here; each pair posted adds two to the count.
                invokingThreadCount--
                if (onFinished != null) {
                    // The callback runs 48 ms after the last frame and is cleared after it runs.
                    postDelayed({
                        onFinished?.invoke()
                        onFinished = null
                    }, 48L)
                }
                if (waitingGotoHome) {
                    waitingGotoHome = false
                    reload()
                }
                // One queued back request is consumed only when no executor is left running.
                if (invokingThreadCount == 0 && waitingRemovedCount > 0) {
                    waitingRemovedCount -= 1
                    backFragment()
                }
            }
        }
    }

    /**
     * Null assignments are ignored, so once set the manager cannot be cleared; add, back and
     * reload dereference it with !!.
     */
    var fragmentManager: FragmentManager? = null
        set (value) {
            if (value != null) {
                field = value
            }
        }

    /**
     * ANIMATOR_SLIDE and ANIMATOR_SCALE are single bits inside ANIMATOR_MASK, bits 24 to 26;
     * BREAK_WAIT is bit 27, just above the mask.
     */
    companion object {
        const val ANIMATOR_SLIDE = 1 shl 24
        const val ANIMATOR_SCALE = 1 shl 26
        const val ANIMATOR_MASK = 7 shl 24

        const val BREAK_WAIT = 1 shl 27
    }
}
