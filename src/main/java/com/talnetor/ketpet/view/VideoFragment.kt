/*
 * Plays the video at a URL full screen with a quarter-turn rotation, using an IjkMediaPlayer that
 * draws onto a TextureView. initArgs reads the app info, url and title. initWidget creates the
 * player, wires its listeners and the tap and seek gestures, and builds the rotation transform.
 * initData then loads the native libraries and starts async preparation on that player, so it
 * relies on initWidget having run first. After preparation, startPlay runs a once-a-second timer
 * that updates the progress bar and time text, and pausing, seeking and teardown cancel it; a
 * second timer hides the controls, with the toggling flag keeping fades and drags from
 * overlapping.
 */
package com.talnetor.ketpet.view

import android.animation.ObjectAnimator
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talnetor.ketpet.R
import com.talnetor.ketpet.common.AppInfo
import com.talnetor.ketpet.common.BackView
import com.talnetor.ketpet.common.Fragment
import com.talnetor.ketpet.common.uiThread
import java.util.Timer
import java.util.TimerTask
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class VideoFragment : Fragment() {
    private var title = ""
    private lateinit var url: String
    private lateinit var videoParent: VideoParent
    private lateinit var appInfo: AppInfo
    private lateinit var textureView: TextureView
    private lateinit var playIconView: ImageView
    private lateinit var loadingView: LoadingView

    private lateinit var controlView: View
    private lateinit var timeView: TextView
    private lateinit var videoProgress: VideoProgressBar
    /**
     * Created in initWidget and set to null in beforeDestroy; the timer tasks read this field from
     * their background thread.
     */
    var player: IjkMediaPlayer? = null
    /**
     * Holds the pending auto-hide task for the control overlay; it is set to null after every
     * cancel because a cancelled java.util.Timer cannot schedule again.
     */
    var visibleTimer: Timer? = null
    /**
     * Drives the once-a-second progress refresh while playing; it is cancelled and set to null on
     * pause, on seek start and on teardown, and recreated by startPlay.
     */
    var countingTimer: Timer? = null
    /**
     * True while a fade of the control overlay or a seek drag is in progress;
     * toggleControlViewVisible and the auto-hide task do nothing while it is set.
     */
    var toggling = false
    /**
     * Replaced once rendering starts and then reused by every progress tick when building the time
     * text.
     */
    var totalTime = "00:00"

    override fun getLayoutId(): Int {
        return R.layout.fragment_video
    }

    /**
     * Must run before initWidget, which reads appInfo and title; the !! throws if the app info is
     * missing, and with null arguments appInfo stays uninitialised and initWidget fails.
     */
    override fun initArgs(arguments: Bundle?) {
        if (arguments != null) {
            appInfo = arguments.getParcelable<AppInfo>("key_app_info")!!
            url = arguments.getString("url") ?: ""
            title = arguments.getString("title", "")
        }
    }

    override fun initWidget(root: View) {
        videoParent = root.findViewById(R.id.parent)
        textureView = root.findViewById(R.id.textureView)
        controlView = root.findViewById(R.id.control)
        playIconView = root.findViewById(R.id.playIcon)
        timeView = root.findViewById(R.id.time)
        videoProgress = root.findViewById(R.id.videoProgress)
        loadingView = root.findViewById(R.id.loadingView)

        val outsideView = root.findViewById<View>(R.id.outsideView)
        val backIcon = root.findViewById<BackView>(R.id.back)

        backIcon.setText(title)
        backIcon.setOnClickListener {
            requestFinish()
        }

        // Shows the controls at start-up, which also schedules their auto-hide.
        toggleControlViewVisible()

        player = IjkMediaPlayer()
        player!!.let { py ->
            py.setOnBufferingUpdateListener { _, percent ->
                videoProgress.setBuffer(percent * 1.0f / 100)
            }
            py.setOnPreparedListener {
                // Playback starts as soon as async preparation from initData completes.
                startPlay()
            }
            py.setOnInfoListener { _, what, _ ->
                when (what) {
                    IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        loadingVideo()
                    }
                    IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        loadingComplete()
                    }
                    IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {

                        // Duration is read only when the first frame renders, so the total time is
                        // fixed from that point.
                        val t = py.duration
                        val min = String.format("", t*1.0 / 1000 / 60).split('.')[0]
                        val sec = String.format("", (t / 1000) % 60)
                        val minStr = if (min.length == 1) "0$min" else min
                        val secStr = if (sec.length == 1) "0$sec" else sec
                        totalTime = String.format("", minStr, secStr)
                        timeView.text = String.format("", totalTime)
                        loadingComplete()
                    }
                }
                // Returning true marks every info event as handled, including the ones not matched
                // above.
                true
            }
            textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture?,
                    width: Int,
                    height: Int
                ) {

                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                    // the TextureView releases the texture
                    return true
                }

                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    try {
                        // The player gets its output surface only once the texture exists; a
                        // failure here is ignored and leaves the video without a surface.
                        player?.setSurface(Surface(surface))
                    } catch (_: Exception) {
                    }
                }
            }
            val detector = GestureDetector(root.context, object : GestureDetector.SimpleOnGestureListener() {
                // Fires only after the double-tap timeout, so a double tap toggles play state
                // without also toggling the controls.
                override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                    toggleControlViewVisible()
                    return true
                }

                override fun onDoubleTap(e: MotionEvent?): Boolean {
                    if (py.isPlaying) {
                        pausePlay()
                    } else {
                        startPlay()
                    }
                    return true
                }
            })
            textureView.setOnTouchListener { _, event ->
                detector.onTouchEvent(event)
                // Consuming every touch lets the detector see full down and up sequences, which
                // double-tap detection needs.
                true
            }
            playIconView.setOnClickListener {
                if (py.isPlaying) {
                    pausePlay()
                } else {
                    startPlay()
                }
            }
            videoParent.setOnSeek { distance ->
                if (timeView.text.toString().isEmpty()) {
                    return@setOnSeek
                }
                //滑动开始
                if (distance == 1.1f) {
                    if (controlView.visibility == View.INVISIBLE) {
                        toggleControlViewVisible(true)
                    }
                    toggling = true
                    // Pausing and dropping the progress timer stops the ticks from overwriting the
                    // bar while the user drags.
                    py.pause()
                    countingTimer?.cancel()
                    countingTimer?.purge()
                    countingTimer = null
                    //滑动结束
                } else if (distance == 0.001f) {
                    val schedule = videoProgress.getSchedule()
                    val duration = py.duration
                    // The bar fraction maps linearly onto the duration, e.g. 0.25 of 200000 ms
                    // seeks to 50000 ms.
                    val targetTimeStamp = (schedule.toDouble() * duration).toLong()
                    toggling = false
                    if (controlView.visibility == View.VISIBLE) {
                        // After a drag the visible controls hide 2 s later through a delayed post,
                        // not through visibleTimer.
                        videoProgress.postDelayed({
                            toggleControlViewVisible()
                        }, 2000L)
                    }
                    startPlay(targetTimeStamp)
                    //滑动模式
                } else {
                    val duration = py.duration
                    val currentTime = py.currentPosition
                    // Any other value is an offset added to the current played fraction and
                    // clamped to 0..1, e.g. 30000/120000 = 0.25 plus 0.1 gives 0.35.
                    var schedule = (currentTime * 1.0 / duration).toFloat() + distance
                    if (schedule > 1) {
                        schedule = 1f
                    }
                    if (schedule < 0) {
                        schedule = 0f
                    }
                    videoProgress.setSchedule(schedule)
                    // Continuing the example with 120000 ms, 0.35 gives 42000 ms, so min is 0 and
                    // sec is 42.
                    val time = duration * schedule.toDouble()
                    var min = String.format("", time.toInt() / 1000 / 60)
                    var sec = String.format("", (time / 1000 % 60).toInt())
                    if (min.length == 1) {
                        min = String.format("", min)
                    }
                    if (sec.length == 1) {
                        sec = String.format("", sec)
                    }
                    // Assumes the shown time text contains a '/', keeping the part after it as the
                    // total.
                    val secondTime = timeView.text.toString().split('/')[1]
                    timeView.text = String.format("", min, sec, secondTime)
                }
            }
        }
        val matrix = Matrix()
        // Worked example with a 1080 x 1920 window: videoHeight = 1080 * 1.7777 ≈ 1919.9, which
        // fits, so nothing shrinks.
        val contentRect = RectF(0f, 0f, appInfo.windowWidth * 1f, appInfo.windowHeight * 1f)

        val contentHeight = appInfo.windowHeight * 1f

        var contentWidth = appInfo.windowWidth * 1f
        var videoHeight = contentWidth * 1.7777f
        // With a 1080 x 1800 window, 1919.9 exceeds 1800, so contentWidth becomes 1080 * 1800 /
        // 1919.9 ≈ 1012.5 and videoHeight becomes ≈ 1800.
        if (videoHeight > contentHeight) {
            contentWidth *= contentHeight / videoHeight
            videoHeight = contentWidth * 1.7777f
        }

        // The quarter turn is made around the window centre, e.g. (540, 960) for 1080 x 1920.
        matrix.postRotate(90f, contentRect.centerX(), contentRect.centerY())
        // For 1080 x 1920 the factors are 1080 / 1920 = 0.5625 horizontally and 1919.9 / 1080 ≈
        // 1.78 vertically, about the point (540, ≈960).
        matrix.postScale(contentWidth / contentHeight, videoHeight / appInfo.windowWidth, (appInfo.windowWidth shr 1).toFloat(), videoHeight / 2)

        textureView.setTransform(matrix)

        // Both pivots equal half the window width, so the top-left square as wide as the window
        // turns onto itself.
        outsideView.pivotX = (appInfo.windowWidth shr 1).toFloat()
        outsideView.pivotY = (appInfo.windowWidth shr 1).toFloat()
        val animator = ObjectAnimator.ofFloat(outsideView, "rotation", 0f, 90f)
        // A 1 ms animation applies the 90 degree rotation almost at once.
        animator.duration = 1L
        animator.start()

        // When aboveVersion23 is false, the margin adjustment below is skipped and the rest of the
        // setup stays in place.
        if (!appInfo.aboveVersion23) {
            return
        }
        val backIconParams = backIcon.layoutParams as ConstraintLayout.LayoutParams
        val playIconParams = playIconView.layoutParams as ConstraintLayout.LayoutParams
        // The back and play icons get a left margin equal to the status bar height.
        backIconParams.setMargins(appInfo.statusBarHeight, 0, 0, 0)
        playIconParams.setMargins(appInfo.statusBarHeight, 0, 0, 0)
        backIcon.layoutParams = backIconParams
        playIconView.layoutParams = playIconParams
    }

    override fun initData() {
        // The native libraries must be loaded before setDataSource; native_profileBegin here is
        // paired with native_profileEnd in beforeDestroy.
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")
        player?.let { player ->
            player.setOnErrorListener { _, _, _ ->
                try {
                    // a player in its error state takes a new source only after a reset
                    player.reset()
                    // Each error reloads the same url and prepares again, and returning true marks
                    // the error as handled.
                    player.setDataSource(context, Uri.parse(url))
                    player.prepareAsync()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                true
            }
        }
        try {
            // Without a player from initWidget these calls are skipped and nothing loads.
            player?.setDataSource(context, Uri.parse(url))
            player?.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun beforeDestroy() {
        // the timers stop before the player they read is released
        countingTimer?.cancel()
        countingTimer?.purge()
        countingTimer = null
        visibleTimer?.cancel()
        visibleTimer = null
        player?.let {
            try {
                it.stop()
            } catch (_: Exception) {
            }
            // Listeners are cleared after release so no callback keeps the fragment reachable.
            it.release()
            it.resetListeners()
        }
        player = null
        // Detaches the seek callback, whose closure holds the released player.
        videoParent.setOnSeek(null)
        IjkMediaPlayer.native_profileEnd()
    }

    override fun onStop() {
        super.onStop()
        player?.let {
            if (it.isPlaying) {
                // Going through pausePlay also switches the icon and stops the progress timer;
                // nothing resumes playback automatically.
                pausePlay()
            }
        }
    }

    /**
     * isTouching true keeps the controls up by making the scheduled hide task return early; the
     * call does nothing while another fade is running.
     */
    fun toggleControlViewVisible(isTouching: Boolean = false) {
        if (toggling) {
            return
        }
        toggling = true
        if (controlView.visibility == View.VISIBLE) {
            val animator = ObjectAnimator.ofFloat(controlView, "alpha", 1f, 0f)
            animator.duration = 250L
            animator.start()
            // Visibility changes only after the 250 ms fade, and the flag clears in the same post,
            // so taps during the fade are ignored.
            controlView.postDelayed({
                controlView.visibility = View.INVISIBLE
                toggling = false
            }, 250L)
            visibleTimer?.cancel()
            visibleTimer?.purge()
            visibleTimer = null
        } else {
            controlView.visibility = View.VISIBLE
            val animator = ObjectAnimator.ofFloat(controlView, "alpha", 0f, 1f)
            animator.duration = 250L
            animator.start()
            controlView.postDelayed({
                toggling = false
            }, 250L)
            val task = object : TimerTask() {
                // Runs on the Timer thread, so the view changes are posted through uiThread.
                override fun run() {
                    if (isTouching) {
                        return
                    }
                    if (toggling) {
                        return
                    }
                    if (controlView.visibility == View.VISIBLE) {
                        uiThread {
                            toggling = true
                            val animator = ObjectAnimator.ofFloat(controlView, "alpha", 1f, 0f)
                            animator.duration = 250L
                            animator.start()
                            controlView.postDelayed({
                                controlView.visibility = View.INVISIBLE
                                toggling = false
                            }, 250L)
                            visibleTimer?.cancel()
                            visibleTimer?.purge()
                            visibleTimer = null
                        }
                    }
                }
            }
            // A pending hide task from an earlier show stays queued on the same timer alongside
            // the new one.
            if (visibleTimer == null) {
                visibleTimer = Timer()
            }
            visibleTimer?.schedule(task, 7000L)
        }
    }

    fun startPlay(seek: Long = -1) {
        // With no player nothing happens, not even the icon change.
        player?.let { p ->
            playIconView.setImageResource(R.drawable.start)
            if (seek != -1L) {
                // A seek value of -1 means continue from the current position.
                p.seekTo(seek)
            }
            p.start()
            val task = object : TimerTask() {
                override fun run() {
                    if (player == null) {
                        countingTimer?.cancel()
                        countingTimer?.purge()
                        countingTimer = null
                    }
                    player!!.let {
                        val currentPosition = it.currentPosition
                        // The played fraction, e.g. 30000 / 120000 gives 0.25 on the bar.
                        val schedule = (currentPosition * 1.0 / it.duration).toFloat()
                        val min = String.format("", currentPosition*1.0 / 1000 / 60).split(".")[0]
                        var sec = String
                                .format("", (currentPosition/1000) % 60)
                        var hour = min
                        if (hour.length == 1) {
                            hour = "0$hour"
                        }
                        if (sec.length == 1) {
                            sec = "0$sec"
                        }
                        // The timer thread cannot touch views, so the bar and text update on the
                        // UI thread.
                        uiThread {
                            videoProgress.setSchedule(schedule)
                            timeView.text = String.format("", hour, sec, totalTime)
                        }
                    }
                }
            }
            // Aligns ticks to whole seconds of playback, e.g. at 2350 ms the first tick comes
            // after 650 ms; the clamps keep the delay within 0..1000.
            var startDelay = 1000 - p.currentPosition % 1000
            if (startDelay < 0) {
                startDelay = 0
            }
            if (startDelay > 1000) {
                startDelay = 1000
            }
            // A new timer is created only after pausePlay, a seek or teardown has set the field to
            // null.
            if (countingTimer == null) {
                countingTimer = Timer()
            }
            countingTimer!!.schedule(task, startDelay, 1000L)
        }
    }

    private fun pausePlay() {
        playIconView.setImageResource(R.drawable.stop)
        // Pausing only stops the ticks; the bar and text keep their last values.
        player?.pause()
        countingTimer?.cancel()
        countingTimer?.purge()
        countingTimer = null
    }

    private fun loadingComplete() {
        // Called when buffering ends and when the first frame renders.
        loadingView.visibility = View.INVISIBLE
    }

    private fun loadingVideo() {
        loadingView.visibility = View.VISIBLE
    }
}
