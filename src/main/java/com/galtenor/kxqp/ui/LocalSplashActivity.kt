/*
 * Shows a full-screen splash ad described by a SplashAdConfig read from the launching intent, as
 * either an image or a locally stored video, plus an icon, texts and a close button that appears
 * after a countdown. onCreate reads the config, then findViews binds the views, and applyConfig
 * fills them, ties the MediaPlayer to the SurfaceView's lifecycle, starts the countdown and wires
 * the click listeners. countdownSeconds is changed only on the UI thread by Timer tasks. The
 * running flag and countdownTask let onPause stop the countdown and onResume continue it from the
 * remaining value.
 */
package com.galtenor.kxqp.ui

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BasePaddingActivity
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.GlideUtil
import com.galtenor.kxqp.util.JsonBuilder
import com.galtenor.kxqp.util.LocalSplashUtil
import app.manage.AppStoreHelper
import app.manage.ToastUtil
import extension.dpToPx
import extension.gone
import extension.invisible
import extension.visible
import splash.SplashAdConfig
import event.EventBuilder
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class LocalSplashActivity : BasePaddingActivity() {

    private lateinit var context: Context
    private lateinit var config: SplashAdConfig

    /**
     * One Timer serves the whole activity and is cancelled in onDestroy. Its tasks run on the
     * Timer's background thread and post their view work to the UI thread.
     */
    private val timer = Timer()
    private var countdownTask: TimerTask? = null
    /**
     * Set while a countdown task is scheduled, so a second startCountdown call (from applyConfig
     * and then the first onResume) does not schedule a second task.
     */
    private val running = AtomicBoolean(false)

    private lateinit var contentImage: ImageView
    private lateinit var contentSurface: SurfaceView
    private lateinit var iconImage: ImageView
    private lateinit var descriptionText: TextView
    private lateinit var callToActionText: TextView
    private lateinit var videoContainer: ConstraintLayout
    private lateinit var mutedImage: ImageView
    private lateinit var countdownText: TextView
    private lateinit var closeImage: ImageView
    private lateinit var pauseImage: ImageView
    private lateinit var rootView: View
    /**
     * Seconds left before the close button appears. It starts at config.adInfo.countdown and drops
     * by one per tick.
     */
    private var countdownSeconds = 0

    /**
     * Returns (0, 0) for any failure, including missing width or height metadata (the !! throws
     * and is caught). applyConfig then skips resizing the video container.
     */
    private fun getVideoSize(videoPath: String): Pair<Int, Int> {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(videoPath)
            val videoWidth =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
                    .toInt()
            val videoHeight =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
                    .toInt()
            return Pair(videoWidth, videoHeight)
        } catch (e: java.lang.Exception) {
            return Pair(0, 0)
        } finally {
            runCatching { mediaMetadataRetriever.release() }
        }
    }

    private val player = MediaPlayer()

    /**
     * The callback is enabled from the start, so it consumes every back press. Back does nothing
     * until the close button is visible, and then it behaves like a close click.
     */
    private val backCallback = object : OnBackPressedCallback(true) {

        override fun handleOnBackPressed() {
            if (this@LocalSplashActivity::closeImage.isInitialized &&
                closeImage.visibility == View.VISIBLE &&
                this@LocalSplashActivity::config.isInitialized
            ) {
                config.closeCallback.invoke()
                finish()
            }
        }

    }

    private fun applyConfig() {
        onBackPressedDispatcher.addCallback(this, backCallback)
        descriptionText.text = config.adInfo.description
        callToActionText.text = config.adInfo.callToAction
        val iconUrl = config.adInfo.iconUrl

        GlideUtil.loadImage(context, iconUrl, 0, iconImage)
        if (config.adInfo.isImage) {
            contentImage.visible()
            videoContainer.gone()
            GlideUtil.loadImage(context, config.adInfo.imageUrl, 0, contentImage)
        } else {
            contentImage.gone()
            val surfaceHolder = contentSurface.holder
            // Example with dpToPx giving 1080 x 1440 px: a 1920x1080 video has ratio 1.78, which
            // is not below 0.75. So width is MATCH_PARENT and height is 1080 / 1.78 ≈ 607 px. A
            // 720x1280 video has ratio 0.5625, so width is 1440 × 0.5625 = 810 px and height is
            // MATCH_PARENT.
            val videoPath = LocalSplashUtil.getVideoPath(context, config.adInfo)
            val originWidthDp = 360
            val originHeightDp = 480
            val originWidth = originWidthDp.dpToPx(context).toDouble()
            val originHeight = originHeightDp.dpToPx(context).toDouble()
            val originWidthHeightProportion = originWidth / originHeight
            val (videoWidth, videoHeight) = getVideoSize(videoPath)
            if (videoHeight != 0) {
                val videoWidthHeightProportion = videoWidth.toDouble() / videoHeight.toDouble()
                videoContainer.layoutParams.apply {
                    "surfaceCreated: originWidth = $originWidth originHeight = $originHeight videoWidth = $videoWidth videoHeight = $videoHeight"
                    width =
                        if (originWidthHeightProportion > videoWidthHeightProportion) (originHeight * videoWidthHeightProportion).toInt() else ViewGroup.LayoutParams.MATCH_PARENT
                    height =
                        if (originWidthHeightProportion > videoWidthHeightProportion) ViewGroup.LayoutParams.MATCH_PARENT else (originWidth / videoWidthHeightProportion).toInt()
                }.also {
                    videoContainer.layoutParams = it
                    videoContainer.visible()
                }
            }
            player.setDataSource(context, Uri.parse(videoPath))
            player.setOnPreparedListener(this::onPrepared)
            // surfaceCreated can fire again when the surface is recreated. The player gets the new
            // display each time, but prepare runs only once.
            var prepareCalled = false
            surfaceHolder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                    player.setDisplay(surfaceHolder)
                    if (!prepareCalled) {
                        prepareCalled = true
                        // prepare is synchronous on the UI thread. Playback starts in onPrepared,
                        // which is registered as the prepared listener.
                        player.prepare()
                    }
                }

                override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
                }

                override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {

                }
            })
        }
        // A countdown of zero or less shows the close button at once. startCountdown still runs,
        // and its ticks just keep the close button shown.
        countdownSeconds = config.adInfo.countdown
        if (countdownSeconds <= 0) {
            closeImage.visible()
            countdownText.gone()
        } else {
            closeImage.gone()
            countdownText.visible()
            countdownText.text = countdownSeconds.toString()
        }
        startCountdown()

        // Each listener ignores clicks within 300 ms of the previous accepted one
        var lastCloseClickTime = 0L
        closeImage.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (abs(currentTimeMillis - lastCloseClickTime) < 300L) {
                return@setOnClickListener
            }
            lastCloseClickTime = currentTimeMillis
            config.closeCallback.invoke()
            this.finish()
        }
        // Starts true to match onPrepared, which starts playback at zero volume with the muted
        // icon.
        var muteState = true
        var lastMuteClickTime = 0L
        mutedImage.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (abs(currentTimeMillis - lastMuteClickTime) < 300L) {
                return@setOnClickListener
            }
            lastMuteClickTime = currentTimeMillis
            muteState = !muteState
            if (!muteState) {
                player.setVolume(1f, 1f)
                mutedImage.setImageResource(R.drawable.volume)
            } else {
                player.setVolume(0f, 0f)
                mutedImage.setImageResource(R.drawable.muted)
            }
        }
        var lastVideoClickTime = 0L
        // Toggles playback. pauseImage marks the paused state, and onPause also shows it, so after
        // returning the user taps to resume.
        videoContainer.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (abs(currentTimeMillis - lastVideoClickTime) < 300L) {
                return@setOnClickListener
            }
            lastVideoClickTime = currentTimeMillis
            if (player.isPlaying) {
                player.pause()
                pauseImage.visible()
            } else {
                player.start()
                pauseImage.gone()
            }
        }
        var lastRootClickTime = 0L
        rootView.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (abs(currentTimeMillis - lastRootClickTime) < 300L) {
                return@setOnClickListener
            }
            lastRootClickTime = currentTimeMillis
            // 1 opens the store page for packageName. 2 opens linkUrl in an external app if one
            // can handle it, otherwise in WebViewActivity. Any other value opens nothing, but the
            // click event is still reported.
            when (config.adInfo.clickType) {
                1 -> {
                    AppStoreHelper.openStore(context, config.adInfo.packageName)
                }
                2 -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(config.adInfo.linkUrl)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (DialogUtil.isIntentAvailable(context, intent)) {
                        runCatching {
                            context.startActivity(intent)
                        }.onFailure {
                            it.printStackTrace()
                            ToastUtil.showToast(context, "Permission denied")
                        }
                    } else {
                        WebViewActivity.start(context, config.adInfo.linkUrl)
                    }
                }
            }
            // Each accepted root click reports event 137000 with action 2. onCreate reports the
            // same event with action 1.
            EventBuilder.create()
                .withDefaults()
                .setEventId(137000)
                .setAction(2)
                .setParams(
                    JsonBuilder.newBuilder().init()
                        .putValue("game_id", config.adInfo.gameId)
                        .putValue("place_id", config.placeId)
                        .toJsonString()
                )
                .report(context)
        }
    }

    /**
     * Playback always begins muted. The mute toggle only becomes visible once the video is ready.
     */
    private fun onPrepared(player: MediaPlayer) {
        player.setVolume(0f, 0f)
        player.start()
        mutedImage.visible()
    }

    /**
     * The mute and pause icons start invisible, keeping their layout space, until playback or a
     * pause reveals them.
     */
    private fun findViews() {
        contentImage = findViewById(R.id.iv_content)
        contentSurface = findViewById(R.id.sfv_content)
        iconImage = findViewById(R.id.iv_icon)
        descriptionText = findViewById(R.id.tv_description)
        callToActionText = findViewById(R.id.tv_call_to_action)
        videoContainer = findViewById(R.id.cl_video_content)
        mutedImage = findViewById(R.id.iv_muted)
        mutedImage.invisible()
        countdownText = findViewById(R.id.tv_countdown)
        closeImage = findViewById(R.id.iv_close)
        pauseImage = findViewById(R.id.iv_pause)
        pauseImage.invisible()
        rootView = findViewById(R.id.cl_root)
    }

    /**
     * Ticks start after 1 s and repeat every 1 s. With a countdown of 5, the text shows 4, 3, 2
     * and 1, and the fifth tick hides it and shows the close button. A cancelled TimerTask cannot
     * be rescheduled, so each call builds a new one.
     */
    @Synchronized
    private fun startCountdown() {
        if (!running.getAndSet(true)) {
            val task = object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        countdownSeconds--
                        if (countdownSeconds <= 0) {
                            countdownText.gone()
                            closeImage.visible()
                        } else {
                            countdownText.text = countdownSeconds.toString()
                        }
                    }
                }
            }
            timer.schedule(task, 1000, 1000)
            countdownTask = task
        }
    }

    /**
     * If the intent carries no config, the return exits onCreate itself, so no layout is set and
     * no event is reported.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        LocalSplashUtil.IntentHelper.getConfig(intent)?.let {
            config = it
        } ?: run {
            finish()
            return
        }
        setContentView(R.layout.activty_local_splash)
        findViews()
        applyConfig()

        EventBuilder.create()
            .withDefaults()
            .setEventId(137000)
            .setAction(1)
            .setParams(
                JsonBuilder.newBuilder().init()
                    .putValue("game_id", config.adInfo.gameId)
                    .putValue("place_id", config.placeId)
                    .toJsonString()
            )
            .report(context)
    }

    /**
     * Cancelling the Timer drops any pending ticks. The player is stopped only while playing and
     * is released in every case.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        if (player.isPlaying) {
            player.stop()
        }
        player.release()
    }

    /**
     * Pausing hides nothing: it freezes the video, cancels the tick task and clears running, so
     * the next startCountdown call can schedule again.
     */
    override fun onPause() {
        super.onPause()
        if (player.isPlaying) {
            player.pause()
            pauseImage.visible()
        }
        countdownTask?.cancel()
        running.set(false)
    }

    /**
     * The countdown resumes from the remaining countdownSeconds only while the close button is
     * still hidden. On the first resume after onCreate, running is already set, so no second task
     * starts.
     */
    override fun onResume() {
        super.onResume()
        if (closeImage.visibility != View.VISIBLE) {
            startCountdown()
        }
    }

    companion object {

    }

}
