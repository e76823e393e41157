/*
 * Draws a round playback control whose look follows two states. The upload status picks between a
 * spinning loading bitmap, a draft bitmap and the player face. Only for UPLOADED or TRANSCODING
 * does the playback status choose a triangle, pause bars, expanding buffering rings and a circular
 * progress arc. Callers push state through updateStatus or setPlayPauseStatus and the timer
 * setters, which recolor the paints and invalidate, and onLayout turns the measured square into
 * the geometry that onDraw reads. The buffering rings, progress sweep and loading spin each repost
 * a runnable every 13 ms on the shared animationHandler, which each start replaces with a new
 * Handler. While PAUSED or PLAYING, a 500 ms hold enters seek mode, where dragging right of center
 * reports a fraction to callback.onSeek and moves the timer text and arc until release.
 */
package com.garmevex.dictate.ui.view.custom

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatButton

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.util.TimeFormatter
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.readCompatBoolean
import com.garmevex.dictate.rules.domain.model.writeCompatBoolean
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.model.event.UploadStatus

import kotlin.math.sqrt

/**
 * Playback button with ring-based progress, drag to seek and an animated
 * "buffering" indicator.
 */
class PlayPauseButton(
    context: Context,
    attrs: AttributeSet?
) : AppCompatButton(context, attrs) {

    // Status holders
    private var playPauseStatus: PlayPauseStatus = PlayPauseStatus.INIT
    /**
     * onDraw branches on this first; playPauseStatus only matters when this is UPLOADED or
     * TRANSCODING.
     */
    private var uploadStatus: UploadStatus = UploadStatus.NOT_READY

    // Colors (resolved from custom attrs)
    private var ballColor: Int = Color.BLACK
    private var playColor: Int = Color.BLACK
    private var uploadColor: Int = Color.BLACK
    private var progressColor: Int = Color.BLACK
    private var progressBackgroundColor: Int = Color.BLACK
    private var timerColor: Int = Color.BLACK
    private var roundedTimerColor: Int = Color.BLACK
    /**
     * readyColor fills the ball in the uploading group, errorBallColor in the error group, and
     * timerUploadColor colors the timer text in both groups and while buffering.
     */
    private var readyColor: Int = Color.GREEN
    private var timerUploadColor: Int = Color.RED
    private var errorBallColor: Int = Color.BLUE

    /**
     * Used both by the two ring paints and as the ball color that the buffering loop swaps in each
     * time a ring reaches full radius.
     */
    private var bufferingColorFirst: Int = Color.RED
    private var bufferingColorSecond: Int = Color.GREEN

    // Geometry
    var ballRadius = 0f
    /**
     * Half the width, used as both x and y of the center because onMeasure always makes the view
     * square.
     */
    private var center = 0f
    private var ringOffset = 0f
    private var timerX = 0f
    private var timerY = 0f
    private var timerSpacing = 0f
    private var timerLeft = 0f
    private var timerTop = 0f
    private var timerRight = 0f
    private var timerBottom = 0f
    /**
     * Both insets feed the timerRect and timerRectEraser bounds computed in onLayout; the
     * attribute default for outerInset is 2, not this 10.
     */
    private var outerInset = 10f
    private var innerInset = 2f
    private var eraserLeft = 0f
    private var eraserTop = 0f
    private var eraserRight = 0f
    private var eraserBottom = 0f
    private var pauseHalfHeight = 10f
    private var pauseBarWidth = 10f
    private var pauseGap = 2f
    /**
     * Filled in place by onLayout, so one instance is reused across layouts.
     */
    private val timerRect by lazy { RectF() }
    private val timerRectEraser by lazy { RectF() }

    // Runtime timer
    private var durationMillis: Long = 0
    /**
     * Null means onDraw draws no text; otherwise it holds a formatted time or a caller-set title.
     */
    private var timerText: String? = null

    // Animation helpers
    private lateinit var animationHandler: Handler
    /**
     * The pending buffering tick, or null when none is scheduled; onAttachedToWindow uses null
     * together with animating to decide whether to restart the loop.
     */
    private var animationRunnable: Runnable? = null
    /**
     * Checked by each buffering tick to decide whether to repost; it is saved as bufferingActive
     * so the loop can resume after restore and reattach.
     */
    private var animating = false
    /**
     * Picks the order in which onDraw paints the two rings so that the ring that just restarted
     * from zero lies on top.
     */
    private var bufferingExpanding = false
    /**
     * Stays false until the first ring passes half of ballRadius, so the second ring trails the
     * first by half a cycle.
     */
    private var bufferingSecondActive = false
    private var bufferingRadiusFirst = 0f
    private var bufferingRadiusSecond = 0f

    // Play/pause geometry
    private val pauseLeftRect by lazy { RectF() }
    private val pauseRightRect by lazy { RectF() }
    private lateinit var trianglePoints: Array<PointF>
    private lateinit var trianglePath: Path
    /**
     * Pixel half-size of the play triangle; it stays -1 when no attribute set is given, since
     * loadAttributes then reads nothing.
     */
    private var triangleSize = -1

    // Drawing primitives
    private lateinit var ballPaint: Paint
    private lateinit var timerPaint: Paint
    private lateinit var roundedTimer: Paint
    private lateinit var roundedTimerEraser: Paint
    private lateinit var playPaint: Paint
    private lateinit var errorPaint: Paint
    private lateinit var draftPaint: Paint
    private var loadingBitmap: Bitmap? = null
    private var draftBitmap: Bitmap? = null
    /**
     * Degrees applied to the loading bitmap; the upload spin lowers it by uploadAngleStep per tick
     * and wraps it to 0 once it reaches -360 or below.
     */
    private var rotationAngle = 90f
    private var uploadAngleStep = 5f
    /**
     * Public flag that keeps the upload spin reposting; it is saved and, if still set on attach,
     * restarts the spin.
     */
    var uploadAngleAnimatorRunning = false
    private var uploadAngleRunnable: Runnable? = null

    private lateinit var bufferingPaintFirst: Paint
    private lateinit var bufferingPaintSecond: Paint

    // Progress painting
    private lateinit var progressBarPaint: Paint
    private lateinit var progressBarBackgroundPaint: Paint
    /**
     * Created in initProgressPaints and sized in onLayout; drawProgress draws nothing while it is
     * null.
     */
    private var progressRect: RectF? = null
    /**
     * Sweep of the progress arc in degrees, drawn clockwise from 90 degrees, which on an Android
     * canvas is the bottom of the circle.
     */
    private var progressAngle = 0f
    private var progressStrokeWidth = 0f
    private var progressPadding = 0f
    /**
     * Guards startProgressAnimation so a second start while a sweep runs is ignored.
     */
    private var progressAnimating = false
    private var progressRunnable: Runnable? = null
    private var progressColorDefault: Int = Color.BLACK
    private var progressBackgroundColorDefault: Int = Color.GRAY

    /**
     * Posted 500 ms after ACTION_DOWN; onLongPressTriggered runs before longPressActive is set, so
     * its not-yet-active check lets onHoldStart fire once per hold.
     */
    private val longPressRunnable: Runnable
    private var longPressHandler: Handler? = null
    private var longPressActive = false
    /**
     * Zero until the first drag move finds a parent wider than this view; it is then the parent
     * width minus this width, and it stays cached afterwards.
     */
    private var maxSeekWidth = 0

    /**
     * Receives onHoldStart, onSeek with the drag fraction, and onHoldEnd.
     */
    var callback: PlayPauseCallback? = null

    /**
     * loadAttributes must run before the paint setup because each paint copies its color from the
     * fields at creation.
     */
    init {
        loadAttributes(attrs)
        initBallPaint()
        initTimerPaint()
        initRoundedTimerPaints()
        initPlayPaint()
        initErrorPaint()
        initDraftPaint()
        initBufferingPaints()
        initProgressPaints()

        // Without this onDraw would not be called for the custom drawing.
        setWillNotDraw(false)

        longPressRunnable = Runnable {
            parent.requestDisallowInterceptTouchEvent(true)
            onLongPressTriggered()
            longPressActive = true
        }
    }

    /**
     * Draws the rotated loading bitmap; FILTER_BITMAP_FLAG smooths the bitmap when the canvas is
     * rotated.
     */
    private fun initErrorPaint() {
        errorPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        errorPaint.isAntiAlias = true
        errorPaint.color = Color.WHITE
    }

    private fun initDraftPaint() {
        draftPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        draftPaint.isAntiAlias = true
        draftPaint.color = Color.WHITE
    }

    /**
     * Used for the triangle in INIT, BUFFERING and PLAYBACK_ERROR; CornerPathEffect(3f) rounds the
     * triangle's corners with a 3 px radius.
     */
    private fun initPlayPaint() {
        playPaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            pathEffect = CornerPathEffect(3f)
            color = Color.WHITE
        }
    }

    /**
     * Both paints start from the default progress colors; their stroke width is only set in
     * onLayout. The arc has a round cap while the full background ring does not.
     */
    private fun initProgressPaints() {
        progressRect = RectF()

        progressBarPaint = Paint().apply {
            isAntiAlias = true
            color = progressColorDefault
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        progressBarBackgroundPaint = Paint().apply {
            isAntiAlias = true
            color = progressBackgroundColorDefault
            style = Paint.Style.STROKE
        }
    }

    /**
     * Its color is overwritten by updateStatus and by the buffering loop, while ballColor keeps
     * the base color to return to.
     */
    private fun initBallPaint() {
        ballPaint = Paint().apply {
            isAntiAlias = true
            color = ballColor
        }
    }

    private fun initBufferingPaints() {
        bufferingPaintFirst = Paint()
        bufferingPaintSecond = Paint()

        with(bufferingPaintFirst) {
            isAntiAlias = true
            color = bufferingColorFirst
        }

        with(bufferingPaintSecond) {
            isAntiAlias = true
            color = bufferingColorSecond
        }
    }

    /**
     * roundedTimer paints the pause bars in PLAYING and the triangle in PAUSED; updateStatus sets
     * it to white for BUFFERING, PAUSED and PLAYING.
     */
    private fun initRoundedTimerPaints() {
        roundedTimer = Paint().apply {
            isAntiAlias = true
            color = roundedTimerColor
        }

        roundedTimerEraser = Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
        }
    }

    /**
     * The text size comes from a dimension resource in pixels and is also used in onLayout to
     * place the timer below the ball.
     */
    private fun initTimerPaint() {
        timerPaint = Paint().apply {
            isAntiAlias = true
            color = timerColor
            textSize = resources.getDimensionPixelOffset(R.dimen.play_pause_text_size).toFloat()
        }
    }

    /**
     * Builds a right-pointing triangle around the view center. Example: a 100 px view with
     * triangleSize 13 gives the points (40,37), (40,63) and (66,50), so the shape sits 3 px right
     * of the true center.
     */
    private fun buildTrianglePath() {
        val centerX = width.toFloat() / 2
        val centerY = height.toFloat() / 2

        // Only x gets the +3 shift; the y values stay symmetric around centerY.
        val leftX = centerX - triangleSize + 3
        val topY = centerY - triangleSize
        val rightX = centerX + triangleSize + 3
        val bottomY = centerY + triangleSize

        trianglePoints = arrayOf(
            PointF(leftX, topY),
            PointF(leftX, bottomY),
            PointF(rightX, centerY)
        )

        trianglePath = Path()
        trianglePath.fillType = Path.FillType.EVEN_ODD

        trianglePoints.forEachIndexed { idx, point ->
            if (idx == 0) {
                trianglePath.moveTo(point.x, point.y)
            } else {
                trianglePath.lineTo(point.x, point.y)
            }
        }

        trianglePath.close()
    }

    /**
     * Draws the full background ring first, then the arc on top from the bottom clockwise; a
     * progressAngle of 90 ends at the left side.
     */
    private fun drawProgress(canvas: Canvas) {
        progressRect?.let { rect ->
            canvas.drawArc(rect, 0f, 360f, false, progressBarBackgroundPaint)
            canvas.drawArc(rect, 90f, progressAngle, false, progressBarPaint)
        }
    }

    /**
     * With null attrs nothing is read and every field keeps its declared default. getDimension
     * returns pixels, so the numeric fallbacks such as 18f are pixel values.
     */
    @SuppressLint("Recycle")
    private fun loadAttributes(attrs: AttributeSet?) {
        attrs?.let {
            val array = context.obtainStyledAttributes(attrs, R.styleable.PlayPauseButton)

            ballColor = array.getColor(R.styleable.PlayPauseButton_primaryColor, Color.BLACK)
            playColor = array.getColor(R.styleable.PlayPauseButton_playColor, Color.BLACK)
            uploadColor = array.getColor(R.styleable.PlayPauseButton_uploadColor, Color.BLACK)
            progressColor = array.getColor(R.styleable.PlayPauseButton_progressColor, Color.BLACK)
            progressBackgroundColor = array.getColor(
                R.styleable.PlayPauseButton_progressBackgroundColor,
                Color.BLACK
            )

            // The 20f fallback for pauseHalfHeight differs from the field's initial 10f, so the
            // attribute default wins whenever attrs are present.
            ballRadius = array.getDimension(R.styleable.PlayPauseButton_primaryRadius, 18f)
            pauseBarWidth = array.getDimension(R.styleable.PlayPauseButton_pauseBarWidth, 10f)
            pauseHalfHeight = array.getDimension(R.styleable.PlayPauseButton_pauseHalfHeight, 20f)
            pauseGap = array.getDimension(R.styleable.PlayPauseButton_pauseGap, 2f)
            triangleSize =
                array.getDimensionPixelOffset(R.styleable.PlayPauseButton_triangleSize, 13)

            timerColor = array.getColor(R.styleable.PlayPauseButton_timerColor, Color.BLACK)
            roundedTimerColor =
                array.getColor(R.styleable.PlayPauseButton_roundedTimerColor, Color.BLACK)

            ringOffset = array.getDimension(R.styleable.PlayPauseButton_ringRadiusOffet, 0f)
            timerSpacing = array.getDimension(R.styleable.PlayPauseButton_topOffset, 0f)
            outerInset =
                array.getDimension(R.styleable.PlayPauseButton_timerCircleOuterHalfOffet, 2f)

            readyColor = array.getColor(R.styleable.PlayPauseButton_readyColor, Color.GREEN)
            timerUploadColor = array.getColor(R.styleable.PlayPauseButton_uploadTimerColor, Color.RED)
            errorBallColor = array.getColor(R.styleable.PlayPauseButton_errorBallColor, Color.BLUE)

            bufferingColorFirst =
                array.getColor(R.styleable.PlayPauseButton_bufferingColorFirst, Color.RED)
            bufferingColorSecond =
                array.getColor(R.styleable.PlayPauseButton_bufferingColorSecond, Color.GREEN)

            progressStrokeWidth =
                array.getDimension(R.styleable.PlayPauseButton_progressStrokeWith, 0f)
            progressPadding = array.getDimension(R.styleable.PlayPauseButton_progressPadding, 0f)

            progressColorDefault =
                array.getColor(R.styleable.PlayPauseButton_progressColorDefault, Color.BLACK)
            progressBackgroundColorDefault = array.getColor(
                R.styleable.PlayPauseButton_progressBackgroundColorDefault,
                Color.GRAY
            )

            // A missing attribute yields resource id 0, which is passed to
            // VectorDrawableCompat.create as is.
            val loadingBitmapRes =
                array.getResourceId(R.styleable.PlayPauseButton_loadingBitmap, 0)
            val draftBitmapRes =
                array.getResourceId(R.styleable.PlayPauseButton_draftBitmap, 0)

            // Each vector is rasterized once at its intrinsic size into an ARGB_8888 bitmap. Both
            // share one try, so an exception while loading the first skips the second; the
            // exception goes to LoggerDelegate.emitter when one is set.
            try {
                val loadingDrawable =
                    VectorDrawableCompat.create(context.resources, loadingBitmapRes, null)

                if (loadingDrawable != null) {
                    loadingBitmap = Bitmap.createBitmap(
                        loadingDrawable.intrinsicWidth,
                        loadingDrawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                    )
                    loadingBitmap?.apply {
                        val canvas = Canvas(this)
                        loadingDrawable.setBounds(0, 0, canvas.width, canvas.height)
                        loadingDrawable.draw(canvas)
                    }
                }

                val draftDrawable = VectorDrawableCompat.create(context.resources, draftBitmapRes, null)

                if (draftDrawable != null) {
                    draftBitmap = Bitmap.createBitmap(
                        draftDrawable.intrinsicWidth,
                        draftDrawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                    )
                    draftBitmap?.apply {
                        val canvas = Canvas(this)
                        draftDrawable.setBounds(0, 0, canvas.width, canvas.height)
                        draftDrawable.draw(canvas)
                    }
                }
            } catch (ex: Exception) {
                LoggerDelegate.emitter?.invoke(ex)
            }

            array.recycle()
        }
    }

    /**
     * Only touches animationHandler when a buffering runnable exists, and startBufferingAnimation
     * assigns the handler before it assigns that runnable.
     */
    private fun cancelAnimation() {
        animationRunnable?.let {
            animationHandler.removeCallbacks(it)
            animationRunnable = null
        }
    }

    /**
     * Called from ACTION_UP and CANCEL while longPressActive still holds its value from before
     * release. So onHoldEnd and the long-press haptic fire only when a hold was in progress.
     * FLAG_IGNORE_GLOBAL_SETTING plays the haptic even when the system haptic setting is off.
     */
    private fun onReleaseTouch() {
        longPressHandler?.removeCallbacks(longPressRunnable)
        longPressHandler = Handler()
        if (longPressActive) {
            callback?.onHoldEnd()
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
        }
    }

    /**
     * Fires onHoldStart with a key-press haptic when the 500 ms hold timer runs out.
     */
    private fun onLongPressTriggered() {
        if(!longPressActive) {
            callback?.onHoldStart()
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
        }
    }

    /**
     * AT_MOST caps the preferred size, EXACTLY takes the given size, and UNSPECIFIED keeps the
     * preferred one. Example: preferred 120 with AT_MOST 100 gives 100.
     */
    private fun resolveSideSize(preferred: Int, measureSpec: Int): Int {
        var result = preferred
        val size = MeasureSpec.getSize(measureSpec)
        val mode = MeasureSpec.getMode(measureSpec)

        result = when (mode) {
            MeasureSpec.AT_MOST -> preferred.coerceAtMost(size)
            MeasureSpec.EXACTLY -> size
            else -> result
        }

        return result
    }

    /**
     * Each 13 ms tick grows the first ring by 2 px; when it reaches ballRadius it restarts at 0,
     * the ball takes the first buffering color and bufferingExpanding becomes true. The second
     * ring starts once the first passes half the radius and does the same with the second color.
     */
    private fun startBufferingAnimation() {
        animating = true
        // Replaces the shared handler, so ticks that the progress sweep already posted have to be
        // removed before this call, as updateStatus does.
        animationHandler = Handler()

        // Example: with ballRadius 18 the midpoint is 9, so the first ring reaches 10 on the fifth
        // tick and the second ring starts growing on that same tick.
        val midRadius = ballRadius / 2
        animationRunnable = object : Runnable {

            override fun run() {

                // A ring at full radius covers the ball, so switching the ball to that ring's
                // color keeps the color on screen as the ring restarts from zero.
                if (bufferingRadiusFirst >= ballRadius) {
                    bufferingRadiusFirst = 0f
                    ballPaint.color = bufferingColorFirst
                    bufferingExpanding = true
                } else {
                    bufferingRadiusFirst += 2
                    if (bufferingRadiusFirst > midRadius) {
                        bufferingSecondActive = true
                    }
                }

                if (bufferingSecondActive) {

                    if (bufferingRadiusSecond >= ballRadius) {
                        bufferingRadiusSecond = 0f
                        ballPaint.color = bufferingColorSecond
                        bufferingExpanding = false
                    } else {
                        bufferingRadiusSecond += 2
                    }
                }

                invalidate()

                // resetAnimations clears animating, and the next tick then stops reposting and
                // clears animationRunnable.
                if (animating) {
                    animationHandler.postDelayed(this, 13)
                } else {
                    animationHandler.removeCallbacks(this)
                    animationRunnable = null
                }
            }
        }

        animationHandler.post(animationRunnable!!)
    }

    /**
     * The buffering rings and the upload turn stop with the window, even when a whole list leaves
     * it, and start again on the next attach.
     */
    override fun onDetachedFromWindow() {
        cancelAnimation()
        // The running spin checks this reference on every tick, so clearing it stops the loop at
        // its next tick and lets onAttachedToWindow start a fresh one.
        uploadAngleRunnable = null
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // After a detach cancelAnimation has nulled the runnable, so the loops restart here only
        // when their flags are still set.
        if (animating && animationRunnable == null) startBufferingAnimation()
        if (uploadAngleAnimatorRunning && uploadAngleRunnable == null) startUploadAngleAnimation()
    }

    /**
     * Starts a sweep from the current position and advances it one step every 13 ms until it
     * reaches 360 degrees, then resets the angle to 0 and clears the guard. Duration and progress
     * use the same unit.
     */
    private fun startProgressAnimation(duration: Double, progress: Double) {
        if (progressAnimating) {
            return
        }
        progressAnimating = true
        // Stops the buffering ticks while the old handler can still remove them, since the next
        // line replaces it.
        cancelAnimation()

        animationHandler = Handler()

        // Degrees per second, split into a step for each 13 ms tick. Example: a duration of 60000
        // gives 6 degrees per second and a step of 0.078 degree per tick.
        val degreesPerSecond = 360f / (duration / 1000)
        val step = degreesPerSecond.toFloat() * 13 / 1000

        // The fraction is progress / duration. Example: progress 15000 of duration 60000 gives
        // 0.25, so the arc starts at 90 degrees.
        progressAngle = if (progress > 0) {
            val percent = (progress * 100 / duration / 100).toFloat()
            360f * percent
        } else 0f

        progressRunnable = object : Runnable {
            override fun run() {
                progressAngle += step
                invalidate()

                // The sweep stops once the angle reaches 360 and does not loop; a new start is
                // needed for the next playback.
                if (progressAngle < 360f) {
                    animationHandler.postDelayed(this, 13)
                } else {
                    animationHandler.removeCallbacks(this)
                    progressAngle = 0f
                    progressAnimating = false
                }
            }
        }

        animationHandler.postDelayed(progressRunnable!!, 13)
    }

    /**
     * Stops only the buffering loop and clears its ring state; the progress sweep and the upload
     * spin keep running.
     */
    private fun resetAnimations() {
        animating = false
        cancelAnimation()

        bufferingExpanding = false
        bufferingSecondActive = false
        bufferingRadiusFirst = 0f
        bufferingRadiusSecond = 0f

        invalidate()
    }

    /**
     * Removes the pending sweep tick. cleanAngle false keeps the arc where it stopped, which
     * PAUSED and BUFFERING rely on because they still draw it; INIT and PLAYBACK_ERROR pass true.
     */
    private fun stopProgressAnimation(cleanAngle: Boolean) {
        if (progressRunnable != null) {
            animationHandler.removeCallbacks(progressRunnable!!)
            progressRunnable = null
            progressAnimating = false
        }

        if (cleanAngle) {
            progressAngle = 0f
        }
    }

    /**
     * Converts to whole seconds by truncation, so 61500 ms shows as 61 seconds; durationMillis is
     * left unchanged.
     */
    fun setElapsedMillis(millis: Long) {
        timerText =
            TimeFormatter.formatShort(millis / 1000)
        updateTimerX()
        invalidate()
    }

    /**
     * The stored duration is what drag seeking scales to produce the timer text.
     */
    fun setDurationMillis(millis: Long) {
        durationMillis = millis
        timerText =
            TimeFormatter.formatShort(millis / 1000)
        updateTimerX()
        invalidate()
    }

    /**
     * Fixes the upload status to UPLOADED, so the playback status alone decides the face and the
     * colors.
     */
    fun setPlayPauseStatus(
        status: PlayPauseStatus,
        duration: Double = -1.0,
        progressFetcher: (((Double) -> Unit) -> Unit)? = null
    ) {
        updateStatus(status, UploadStatus.UPLOADED, duration, progressFetcher)
    }

    /**
     * Stores both states, then sets paint colors and starts or stops the loops for the new
     * combination. The upload groups mirror those in onDraw, and any upload status outside them
     * only updates the stored value.
     */
    fun updateStatus(
        status: PlayPauseStatus,
        upload: UploadStatus,
        duration: Double,
        progressFetcher: (((Double) -> Unit) -> Unit)?
    ) {
        playPauseStatus = status
        uploadStatus = upload

        when (upload) {
            UploadStatus.READY_TO_UPLOAD,
            UploadStatus.UPLOADING,
            UploadStatus.UPLOAD_NEEDS_COMPLETE,
            UploadStatus.UPLOAD_PENDENT,
            UploadStatus.UPLOADED_NEEDS_NOTIFY,
            UploadStatus.NOT_READY -> {
                resetAnimations()

                ballPaint.color = readyColor
                timerPaint.color = timerUploadColor
            }
            UploadStatus.UPLOAD_ERROR,
            UploadStatus.UPLOAD_NEEDS_COMPLETE_ERROR,
            UploadStatus.UPLOAD_CREATE_ERROR,
            UploadStatus.UPLOAD_NOT_NOTIFIED,
            UploadStatus.UPLOAD_NOTIFY_ATTEMPT,
            UploadStatus.TRANSCODING_ERROR,
            UploadStatus.MIX_ERROR -> {
                resetAnimations()

                ballPaint.color = errorBallColor
                timerPaint.color = timerUploadColor
            }
            UploadStatus.DRAFT -> {
                resetAnimations()

                playPaint.color = Color.WHITE
                ballPaint.color = ballColor
                timerPaint.color = ballColor
            }
            // Only these two upload states reach the player face, where the playback status
            // chooses the loops and the colors.
            UploadStatus.UPLOADED,
            UploadStatus.TRANSCODING -> when (status) {
                PlayPauseStatus.INIT -> {
                    resetAnimations()
                    stopProgressAnimation(true)

                    playPaint.color = Color.WHITE
                    ballPaint.color = ballColor
                    timerPaint.color = ballColor
                }
                PlayPauseStatus.BUFFERING -> {
                    // Stopped before startBufferingAnimation replaces the handler the sweep runs on.
                    stopProgressAnimation(false)
                    if (!animating) {
                        startBufferingAnimation()
                    }

                    playPaint.color = Color.WHITE
                    ballPaint.color = ballColor
                    timerPaint.color = timerUploadColor

                    roundedTimer.color = Color.WHITE
                }
                // Leaves the buffering state untouched and keeps the arc angle, so the paused
                // triangle is drawn over the stopped arc.
                PlayPauseStatus.PAUSED -> {
                    stopProgressAnimation(false)

                    playPaint.color = Color.TRANSPARENT
                    ballPaint.color = roundedTimerColor
                    timerPaint.color = roundedTimerColor

                    roundedTimer.color = Color.WHITE
                }
                PlayPauseStatus.PLAYING -> {
                    resetAnimations()

                    // A negative duration or no progress fetcher skips the sweep. Otherwise the
                    // fetcher receives a function and starts the sweep when it calls back with the
                    // current position.
                    if (duration >= 0 && progressFetcher != null) {
                        progressFetcher.invoke { startProgressAnimation(duration, it) }
                    }

                    playPaint.color = Color.TRANSPARENT
                    ballPaint.color = roundedTimerColor
                    timerPaint.color = roundedTimerColor

                    roundedTimer.color = Color.WHITE
                }
                PlayPauseStatus.PLAYBACK_ERROR -> {
                    resetAnimations()
                    stopProgressAnimation(true)

                    playPaint.color = Color.WHITE
                    ballPaint.color = ballColor
                    timerPaint.color = ballColor
                }
                else -> Unit
            }
            else -> Unit
        }
        invalidate()
    }

    /**
     * Centers the text on the view's horizontal center. Example: center 50 with text 30 px wide
     * gives timerX 35.
     */
    private fun updateTimerX() {
        timerX =
            center - timerPaint.measureText(timerText.toString()) / 2
    }

    /**
     * Each 13 ms tick turns the loading bitmap 5 degrees counter-clockwise. A second call replaces
     * the runnable, and the older loop stops at its next tick because it no longer matches
     * uploadAngleRunnable.
     */
    fun startUploadAngleAnimation() {
        uploadAngleAnimatorRunning = true
        // Replacing the shared handler here means ticks posted earlier by other loops cannot be
        // removed through animationHandler afterwards.
        animationHandler = Handler()

        uploadAngleRunnable = object : Runnable {
            override fun run() {
                // Example: starting from 90 the angle runs 85, 80 and so on down to -360, then
                // resets to 0 and becomes -5 on that same tick.
                if (rotationAngle <= -360f) {
                    rotationAngle = 0f
                }

                rotationAngle -= uploadAngleStep

                invalidate()

                // stopUploadAngleAnimation only clears this flag, and a detach or a new start
                // replaces the runnable. It ends by not reposting, and the angle stays where it stopped.
                if (uploadAngleAnimatorRunning && uploadAngleRunnable === this) {
                    animationHandler.postDelayed(this, 13)
                }
            }
        }

        animationHandler.post(uploadAngleRunnable!!)
    }

    /**
     * The angle is kept, so a later start continues from where the spin stopped.
     */
    fun stopUploadAngleAnimation() {
        uploadAngleAnimatorRunning = false
    }

    /**
     * Does not invalidate; the new text appears on the next draw.
     */
    fun setTimerText(title: String) {
        timerText = title
        updateTimerX()
    }


    /**
     * During an active hold every event skips normal dispatch, including any touch listener, and
     * goes straight to onTouchEvent, with the result forced to true.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && longPressActive) {
            onTouchEvent(event)
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Draws the timer text first, then the ball and the face chosen by the upload status and, for
     * UPLOADED and TRANSCODING, by the playback status.
     */
    @SuppressLint("CanvasSize")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        timerText?.let {
            canvas.drawText(it, timerX, timerY, timerPaint)
        }

        when (uploadStatus) {
            UploadStatus.READY_TO_UPLOAD,
            UploadStatus.UPLOADING,
            UploadStatus.UPLOAD_NEEDS_COMPLETE,
            UploadStatus.UPLOAD_PENDENT,
            UploadStatus.UPLOADED_NEEDS_NOTIFY,
            UploadStatus.NOT_READY -> {
                canvas.drawCircle(center, center, ballRadius, ballPaint)

                // save and restore keep the rotation from affecting anything drawn later; the
                // canvas center equals center because the view is square.
                loadingBitmap?.let {
                    canvas.save()

                    // Rotate the canvas on the center of the view
                    canvas.rotate(rotationAngle, canvas.width / 2f, canvas.height / 2f)

                    val centerX = center - it.width/2
                    val centerY = center - it.height/2

                    canvas.drawBitmap(it, centerX, centerY, errorPaint)
                    canvas.restore()
                }
            }
            UploadStatus.UPLOAD_ERROR,
            UploadStatus.UPLOAD_NEEDS_COMPLETE_ERROR,
            UploadStatus.UPLOAD_CREATE_ERROR,
            UploadStatus.UPLOAD_NOT_NOTIFIED,
            UploadStatus.UPLOAD_NOTIFY_ATTEMPT,
            UploadStatus.TRANSCODING_ERROR,
            UploadStatus.MIX_ERROR -> {
                canvas.drawCircle(center, center, ballRadius, ballPaint)

                loadingBitmap?.let {
                    canvas.save()

                    // Rotate the canvas on the center of the view
                    canvas.rotate(rotationAngle, canvas.width / 2f, canvas.height / 2f)

                    val centerX = center - it.width/2
                    val centerY = center - it.height/2

                    canvas.drawBitmap(it, centerX, centerY, errorPaint)
                    canvas.restore()
                }
            }
            UploadStatus.DRAFT -> {
                canvas.drawCircle(center, center, ballRadius, ballPaint)

                // The draft bitmap is drawn centered and never rotated.
                draftBitmap?.let {
                    val centerX = center - it.width/2
                    val centerY = center - it.height/2

                    canvas.drawBitmap(it, centerX, centerY, draftPaint)
                }
            }
            UploadStatus.UPLOADED,
            UploadStatus.TRANSCODING -> {
                canvas.drawCircle(center, center, ballRadius, ballPaint)

                // PLAYING, PAUSED and BUFFERING also draw the progress arc; INIT and
                // PLAYBACK_ERROR show only the triangle.
                when (playPauseStatus) {
                    PlayPauseStatus.INIT -> {
                        canvas.drawPath(trianglePath, playPaint)
                    }
                    PlayPauseStatus.PLAYING -> {
                        canvas.drawRect(pauseLeftRect, roundedTimer)
                        canvas.drawRect(pauseRightRect, roundedTimer)
                        drawProgress(canvas)
                    }
                    PlayPauseStatus.PAUSED -> {
                        canvas.drawPath(trianglePath, roundedTimer)
                        drawProgress(canvas)
                    }
                    PlayPauseStatus.BUFFERING -> {
                        canvas.drawPath(trianglePath, playPaint)

                        // Whichever ring last restarted from zero is drawn second, so the small
                        // new ring stays visible over the larger one.
                        if (bufferingExpanding) {
                            canvas.drawCircle(
                                center,
                                center,
                                bufferingRadiusSecond,
                                bufferingPaintSecond
                            )
                            canvas.drawCircle(
                                center,
                                center,
                                bufferingRadiusFirst,
                                bufferingPaintFirst
                            )
                        } else {
                            canvas.drawCircle(
                                center,
                                center,
                                bufferingRadiusFirst,
                                bufferingPaintFirst
                            )
                            canvas.drawCircle(
                                center,
                                center,
                                bufferingRadiusSecond,
                                bufferingPaintSecond
                            )
                        }

                        drawProgress(canvas)
                    }
                    PlayPauseStatus.PLAYBACK_ERROR -> {
                        canvas.drawPath(trianglePath, playPaint)
                    }
                    else -> Unit
                }
            }
            else -> Unit
        }
    }

    /**
     * Passes this view's own bounds to super and recomputes geometry only when the layout changed;
     * trianglePath and the pause bars exist only after a changed pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(
            changed,
            super.getLeft(),
            super.getTop(),
            super.getRight(),
            super.getBottom()
        )

        if (!changed) {
            return
        }

        val w = width.toFloat()
        val h = height.toFloat()

        center = w / 2
        // Places the text baseline below the ball. Example: center 50, ballRadius 18, text size 12
        // and spacing 4 give timerY 84.
        timerY = center + ballRadius + timerPaint.textSize + timerSpacing
        updateTimerX()

        // Example on a 100 px view with outerInset 10 and innerInset 2: the base is 25, the timer
        // rect runs 13 to 87 and the eraser rect 21 to 79, inset by outerInset minus innerInset.
        val roundRectBase = w / 4
        timerLeft = roundRectBase - outerInset - innerInset
        timerTop = roundRectBase - outerInset - innerInset
        timerRight = w - roundRectBase + outerInset + innerInset
        timerBottom = h - roundRectBase + outerInset + innerInset

        eraserLeft = timerLeft + outerInset - innerInset
        eraserTop = timerTop + outerInset - innerInset
        eraserRight = timerRight - outerInset + innerInset
        eraserBottom = timerBottom - outerInset + innerInset

        // Example on a 100 px view with half height 20, bar width 10 and gap 2: the left bar spans
        // x 38 to 48, the right bar 52 to 62, and both span y 30 to 70.
        pauseLeftRect.top = h / 2 - pauseHalfHeight
        pauseLeftRect.bottom = h / 2 + pauseHalfHeight
        pauseLeftRect.left = w / 2 - pauseBarWidth - pauseGap
        pauseLeftRect.right = w / 2 - pauseGap

        pauseRightRect.top = h / 2 - pauseHalfHeight
        pauseRightRect.bottom = h / 2 + pauseHalfHeight
        pauseRightRect.left = w / 2 + pauseGap
        pauseRightRect.right = w / 2 + pauseBarWidth + pauseGap

        timerRect.set(timerLeft, timerTop, timerRight, timerBottom)
        timerRectEraser.set(eraserLeft, eraserTop, eraserRight, eraserBottom)

        buildTrianglePath()

        // The ring square extends ballRadius plus 1.5 times progressPadding from the center.
        // Example: radius 18 with padding 4 gives a ring radius of 24, so a square from 26 to 74.
        val padding = 1.5f * progressPadding
        progressRect?.set(
            center - ballRadius - padding,
            center - ballRadius  - padding,
            center + ballRadius  + padding,
            center + ballRadius  + padding
        )

        progressBarPaint.strokeWidth = progressStrokeWidth
        progressBarBackgroundPaint.strokeWidth = progressStrokeWidth
    }

    /**
     * Sizes each side from the default dimension, then takes the smaller one, so the view is
     * always square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val defaultSize = resources.getDimensionPixelSize(R.dimen.play_pause_button_size_normal)
        val w = resolveSideSize(defaultSize, widthMeasureSpec)
        val h = resolveSideSize(defaultSize, heightMeasureSpec)
        // Taking the smaller side keeps the view inside both constraints; center and the ring
        // geometry depend on it being square.
        val size = w.coerceAtMost(h)
        setMeasuredDimension(size, size)
    }

    /**
     * Expects the state to be a SavedState. Only the fields are restored; the paints keep their
     * colors until the next updateStatus call.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val ss = state as SavedState
        super.onRestoreInstanceState(ss.superState)
        playPauseStatus = ss.playPauseStatus
        uploadStatus = ss.uploadStatus
        ballColor = ss.ballColor
        playColor = ss.playColor
        uploadColor = ss.uploadColor
        progressColor = ss.progressColor
        progressBackgroundColor = ss.progressBackgroundColor
        timerColor = ss.timerColor
        roundedTimerColor = ss.roundedTimerColor
        ballRadius = ss.ballRadius
        center = ss.center
        ringOffset = ss.ringOffset
        timerX = ss.timerX
        timerY = ss.timerY
        rotationAngle = ss.rotationAngle
        timerText = ss.timerText
        // Restoring the flags lets onAttachedToWindow restart the buffering loop and the upload
        // spin.
        animating = ss.bufferingActive
        uploadAngleAnimatorRunning = ss.uploadAngleAnimating
    }

    /**
     * Returns null when super saved nothing, and then no fields of this view are saved.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val parcelable = super.onSaveInstanceState() ?: return null
        return SavedState(parcelable).apply {
            playPauseStatus = this@PlayPauseButton.playPauseStatus
            uploadStatus = this@PlayPauseButton.uploadStatus
            ballColor = this@PlayPauseButton.ballColor
            playColor = this@PlayPauseButton.playColor
            uploadColor = this@PlayPauseButton.uploadColor
            progressColor = this@PlayPauseButton.progressColor
            progressBackgroundColor = this@PlayPauseButton.progressBackgroundColor
            timerColor = this@PlayPauseButton.timerColor
            roundedTimerColor = this@PlayPauseButton.roundedTimerColor
            ballRadius = this@PlayPauseButton.ballRadius
            center = this@PlayPauseButton.center
            ringOffset = this@PlayPauseButton.ringOffset
            timerX = this@PlayPauseButton.timerX
            timerY = this@PlayPauseButton.timerY
            rotationAngle = this@PlayPauseButton.rotationAngle
            timerText = this@PlayPauseButton.timerText
            bufferingActive = this@PlayPauseButton.animating
            uploadAngleAnimating = this@PlayPauseButton.uploadAngleAnimatorRunning
        }
    }

    /**
     * The parcel constructor must read fields in exactly the order writeToParcel writes them,
     * since the parcel holds values without keys.
     */
    class SavedState : BaseSavedState {

        constructor(parcelable: Parcelable) : super(parcelable)

        constructor(parcel: Parcel) : super(parcel) {
            // Stored by ordinal, like uploadStatus below.
            playPauseStatus = PlayPauseStatus.values()[parcel.readInt()]
            uploadStatus = UploadStatus.values()[parcel.readInt()]
            ballColor = parcel.readInt()
            playColor = parcel.readInt()
            uploadColor = parcel.readInt()
            progressColor = parcel.readInt()
            progressBackgroundColor = parcel.readInt()
            timerColor = parcel.readInt()
            roundedTimerColor = parcel.readInt()
            ballRadius = parcel.readFloat()
            center = parcel.readFloat()
            ringOffset = parcel.readFloat()
            timerX = parcel.readFloat()
            timerY = parcel.readFloat()
            rotationAngle = parcel.readFloat()
            timerText = parcel.readString()
            bufferingActive = parcel.readCompatBoolean()
            uploadAngleAnimating = parcel.readCompatBoolean()

        }

        /**
         * Enums are stored by ordinal, so reordering or inserting enum constants changes what an
         * old parcel restores to.
         */
        var playPauseStatus: PlayPauseStatus = PlayPauseStatus.INIT
        var uploadStatus: UploadStatus = UploadStatus.UPLOADED
        var ballColor: Int = Color.BLACK
        var playColor: Int = Color.BLACK
        var uploadColor: Int = Color.BLACK
        var progressColor: Int = Color.BLACK
        var progressBackgroundColor: Int = Color.BLACK
        var timerColor: Int = 0
        var roundedTimerColor: Int = 0
        var ballRadius: Float = 0f
        var center: Float = 0f
        var ringOffset: Float = 0f
        var timerX: Float = 0f
        var timerY: Float = 0f
        var rotationAngle: Float = 90f
        var timerText: String? = null
        var bufferingActive: Boolean = false
        var uploadAngleAnimating: Boolean = false

        /**
         * Android rebuilds the state through this static CREATOR field, which JvmField exposes as
         * a plain field.
         */
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> =
                object : Parcelable.Creator<SavedState> {
                    override fun createFromParcel(source: Parcel): SavedState = SavedState(source)

                    override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
                }
        }

        /**
         * Super's state is written first, matching the parcel constructor, which passes the parcel
         * to super before reading these fields.
         */
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            super.writeToParcel(parcel, flags)
            parcel?.let {
                it.writeInt(playPauseStatus.ordinal)
                it.writeInt(uploadStatus.ordinal)
                it.writeInt(ballColor)
                it.writeInt(playColor)
                it.writeInt(uploadColor)
                it.writeInt(progressColor)
                it.writeInt(progressBackgroundColor)
                it.writeInt(timerColor)
                it.writeInt(roundedTimerColor)
                it.writeFloat(ballRadius)
                it.writeFloat(center)
                it.writeFloat(ringOffset)
                it.writeFloat(timerX)
                it.writeFloat(timerY)
                it.writeFloat(rotationAngle)
                it.writeString(timerText)
                it.writeCompatBoolean(bufferingActive)
                it.writeCompatBoolean(uploadAngleAnimating)
            }
        }

        override fun describeContents(): Int = 0
    }

    /**
     * Hold and seek handling applies only in PAUSED and PLAYING; in every other state the normal
     * button handling takes the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }

        if (playPauseStatus != PlayPauseStatus.PAUSED && playPauseStatus != PlayPauseStatus.PLAYING) {
            return super.onTouchEvent(event)
        }

        // Touch position relative to the view center; the drag distance and side are measured from
        // here.
        val x = event.x - center
        val y = event.y - center

        when (event.action) {
            // Restarts the 500 ms hold timer on each press; the press still goes to super, so a
            // tap without a hold works as a normal click.
            MotionEvent.ACTION_DOWN -> {
                longPressHandler?.removeCallbacks(longPressRunnable)
                longPressHandler = Handler()

                longPressHandler?.postDelayed(longPressRunnable, 500)

                if (!longPressActive) {
                    //If this was not meant to be a Long Press, let super handle this event
                    return super.onTouchEvent(event)
                }
                return false
            }
            // Only the right half counts: a touch left of center gives distance 0. The distance is
            // radial, so vertical movement also adds to it.
            MotionEvent.ACTION_MOVE -> {
                if (longPressActive) {
                    var distance = 0f
                    if (x > 0) {
                        distance = sqrt((x * x + y * y).toDouble()).toFloat()
                    }

                    // Example: a 400 px parent and a 100 px view give a seek width of 300 px. A
                    // parent that is missing or has zero width leaves it at 0, so moves do nothing
                    // until a later move finds one.
                    if(maxSeekWidth == 0) {
                        val parentView = parent as? View
                        val parentWidth = parentView?.width ?: 0
                        maxSeekWidth = if (parentWidth > 0 && parentView != null) parentWidth - width else 0
                    }

                    if (maxSeekWidth > 0) {
                        // Example: 150 px to the right of center over 300 px gives 0.5. Fractions
                        // under 0.015, below 4.5 px here, are treated as 0.
                        var distancePercent = distance / maxSeekWidth

                        // Dead zone
                        if (distancePercent < 0 || distancePercent < .015) {
                            distancePercent = 0f
                        }

                        // The fraction goes out unclamped, so a drag beyond the seek width sends
                        // values above 1.
                        callback?.onSeek(distancePercent)

                        // Whole seconds of the duration are taken first, then scaled. Example:
                        // 120000 ms at 0.5 shows 60 seconds.
                        timerText =
                            TimeFormatter.formatShort(
                                ((durationMillis.toFloat() / 1000).toLong() * distancePercent).toLong()
                            )

                        // The arc follows the drag fraction but stops at one full turn: 0.5 draws
                        // 180 degrees and anything above 1 draws 360.
                        progressAngle = if (distancePercent > 1) {
                            //Limit angle animation to one full turn
                            360f
                        } else {
                            if (distancePercent <= 0) {
                                0f
                            } else {
                                360f * distancePercent
                            }
                        }

                        invalidate()
                    }
                    return false
                } else {
                    return super.onTouchEvent(event)
                }
            }
            // Cancels a hold that has not fired yet. The flag is still set while onReleaseTouch
            // runs, and returning true after a hold keeps the release from becoming a click.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                longPressHandler?.removeCallbacks(longPressRunnable)
                longPressHandler = null

                // Undoes the parent lock set when the hold fired, so the parent can intercept the
                // next gesture again.
                parent.requestDisallowInterceptTouchEvent(false)

                if (longPressActive) {
                    onReleaseTouch()
                    longPressActive = false

                    return true
                } else {
                    onReleaseTouch()
                    return super.onTouchEvent(event)
                }
            }
            else -> {
                if (!longPressActive)
                    return super.onTouchEvent(event)
                else {
                    return false
                }
            }
        }
    }
}
