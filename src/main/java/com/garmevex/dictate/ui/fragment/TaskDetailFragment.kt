/*
 * Shows one dictation task: a transcription preview in a WebView, audio playback controls, and
 * approve, reject, send-back, edit, notes and attachments actions. The fragment does not play
 * audio itself. It sends intents with actions such as StartPlayback and PausePlayback to
 * PlaybackService, and the service answers through local broadcasts that playbackReceiver turns
 * into seek-bar, button and error updates. Between broadcasts, startProgressAnimation ticks the
 * seek bar every 100 ms through a Handler. TaskDetailPresenter loads the task and its detail and
 * calls back through the TaskDetailView methods, while TaskDetailRouter carries dialog results
 * back. The receiver is registered only between onStart and onStop, and injection in onCreate must
 * happen before any presenter or router use.
 */
package com.garmevex.dictate.ui.fragment

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.text.style.TextAppearanceSpan
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.navigation.TaskDetailRouter
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.FragmentUtils
import com.garmevex.dictate.util.TaskTextFormatter
import com.garmevex.dictate.util.TimeFormatter
import com.garmevex.dictate.di.component.TaskDetailComponent
import com.garmevex.dictate.di.component.ComponentBuilder
import com.garmevex.dictate.di.module.NetworkModule
import com.garmevex.dictate.di.module.PresenterModule
import com.garmevex.dictate.di.module.StorageModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.helper.createPreviewHTMLAsync
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskDetail
import com.garmevex.dictate.rules.domain.model.event.PlayPauseStatus
import com.garmevex.dictate.rules.domain.model.event.TaskStatus
import com.garmevex.dictate.rules.presenter.TaskDetailPresenter
import com.garmevex.dictate.service.audio.PlaybackService
import com.garmevex.dictate.ui.dialog.ConfirmApproveRejectDialog
import com.garmevex.dictate.ui.dialog.RejectDocumentDialog
import com.garmevex.dictate.ui.dialog.SendBackDocumentDialog
import com.garmevex.dictate.ui.view.custom.LeftDrawableTextButton
import com.garmevex.dictate.ui.view.custom.PlayPauseButton
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject

class TaskDetailFragment : BaseDictateFragment(), TaskDetailPresenter.TaskDetailView {

    /**
     * True once a non-empty preview has been loaded into the WebView. It decides whether
     * showTaskDetail blanks the page first and skips the fade-in, and whether showTaskDetailError
     * keeps the current content. It is reset in onPause.
     */
    private var htmlLoaded = false
    /**
     * True while the 100 ms tick runnable should keep rescheduling itself; cancelProgressUpdates
     * clears it.
     */
    private var progressAnimating = false
    /**
     * Mirrors the service's playing state from NotifyPlayingChanged broadcasts; it is read when a
     * seek drag starts and ends, and by updateTimeLabel.
     */
    private var playing = false
    /**
     * Remembers whether playback was running when the user started dragging, so that
     * onStopTrackingTouch resumes only in that case.
     */
    private var resumeAfterSeek = false
    /**
     * Whether the screen was opened from the approval flow; it gates the edit button and the
     * approve/reject bottom bar. It is set from arguments in setupActionButtons and saved across
     * recreation.
     */
    private var openedFromApproval = false
    /**
     * Playback position in milliseconds as tracked by the tick runnable; startProgressAnimation
     * seeds it from the seek bar and each tick advances it by 100.
     */
    private var currentProgress: Int = 0
    /**
     * startProgressAnimation creates a new Handler on each call and replaces it together with
     * progressRunnable.
     */
    private var progressHandler: Handler? = null
    private var progressRunnable: Runnable? = null
    /**
     * The last playback-error snackbar shown by the receiver.
     */
    private var snackbar: Snackbar? = null

    override fun getLayoutResId(): Int =
        R.layout.fragment_task_detail

    /**
     * Built lazily on first access from the application component plus fresh network, storage and
     * presenter modules; onCreate touches it first to inject the fields below.
     */
    val component: TaskDetailComponent by lazy {
        val component = ComponentBuilder.builder()
        component.appComponent(dictateApp(this).appComponent())
        component.networkModule(NetworkModule())
        component.storageModule(StorageModule())
        component.presenterModule(PresenterModule())
        component.build()
    }

    /**
     * Day-level and minute-level date formats, passed to TaskTextFormatter when showTaskUpdated
     * builds the title.
     */
    private val shortTimeFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    }

    private val longTimeFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    }

    /**
     * Both are injected in onCreate; because they are lateinit, reading either before that throws.
     */
    @Inject
    lateinit var taskDetailPresenter: TaskDetailPresenter

    @Inject
    lateinit var taskDetailRouter: TaskDetailRouter

    /**
     * True until showTaskUpdated has synced the seek bar once. onPause sets it again, so the first
     * update after resuming asks the service for fresh playback metadata.
     */
    private var metadataPending = true

    /**
     * Total-duration text shown in the time counter. It stays empty until first computed; after
     * that, the seek and tick code keep whatever value it already holds, and only updateTimeLabel
     * replaces it.
     */
    private var timeLabel: String = ""

    /**
     * Handles only PlaybackService's action and dispatches on the BroadcastReceiverType extra;
     * unknown types are ignored. Registered in onStart and unregistered in onStop.
     */
    private val playbackReceiver = object : BroadcastReceiver() {
        // Each branch reacts to one service event; the numeric extras default to -1 when the
        // service omits them.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (PlaybackService.className == intent.action) {
                    when (intent.getStringExtra("BroadcastReceiverType")) {
                        "OnPrepared" -> {
                            // The seek bar max becomes the prepared duration. A position already
                            // at or past the end is rewound so a finished track restarts: progress
                            // 30000 with max 30000 goes back to 0 before ticking starts.
                            val duration = intent.getIntExtra("Duration", -1)
                            view?.findViewById<SeekBar>(ViewIds.seekBar)?.apply {
                                max = duration
                                if (progress >= max) {
                                    progress = 0
                                }

                                startProgressAnimation(max)

                            }
                            view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                                ?.setPlayPauseStatus(PlayPauseStatus.PLAYING)
                        }
                        "OnRealPlaybackMetadataFetch" -> {
                            // This is the answer to the FetchPlaybackMetadata request sent from
                            // showTaskUpdated. The seek bar is overwritten with the service's real
                            // position, and ticking runs only if the service reports that it is
                            // playing.
                            val duration = intent.getIntExtra("Duration", -1)
                            val progress = intent.getIntExtra("Progress", -1)
                            val playing = intent.getBooleanExtra("Playing", false)
                            requireView().findViewById<SeekBar>(ViewIds.seekBar).max = duration
                            requireView().findViewById<SeekBar>(ViewIds.seekBar).progress = progress
                            if (playing) {
                                startProgressAnimation(duration)

                            } else {
                                cancelProgressUpdates()
                            }
                        }
                        "OnFinished" -> {
                            val seekBar =
                                view?.findViewById<SeekBar>(ViewIds.seekBar) ?: return
                            view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                                ?.setPlayPauseStatus(PlayPauseStatus.INIT)
                            // If the ticks lag behind the end of the track, one more tick is
                            // posted. It keeps rescheduling only while progressAnimating is true
                            // and currentProgress is below the duration last given to
                            // startProgressAnimation. Otherwise ticking is stopped.
                            if (this@TaskDetailFragment.currentProgress < seekBar.max) {
                                this@TaskDetailFragment.progressRunnable?.let {
                                    this@TaskDetailFragment.progressHandler?.post(it)
                                }
                            } else {
                                progressAnimating = false
                                cancelProgressUpdates()
                            }
                        }
                        "NotifyPlayingChanged" -> {
                            // Only the flag is recorded here; the other events update the UI.
                            this@TaskDetailFragment.playing =
                                intent.getBooleanExtra(
                                    "Playing",
                                    false
                                )

                        }
                        "OnError" -> {
                            // Ticking stops first. No snackbar is shown while a child fragment
                            // tagged with RecorderFragment's request code is present.
                            cancelProgressUpdates()
                            if (FragmentUtils.containsTag(
                                    childFragmentManager,
                                    RecorderFragment.defaultRequestCode
                                )
                            ) {
                                return
                            }
                            // What selects the fallback, and PlaybackErrorResolver checks Extra
                            // first. For example, what MEDIA_ERROR_SERVER_DIED gives the time-out
                            // string with extra MEDIA_ERROR_TIMED_OUT, the no-internet string with
                            // extra Int.MIN_VALUE, and the server-died string with any other
                            // extra.
                            val what = intent.getIntExtra("What", -1)
                            val extra = intent.getIntExtra("Extra", -1)
                            val errorResolver = PlaybackErrorResolver(extra)
                            val errorMessageId = when (what) {
                                MediaPlayer.MEDIA_ERROR_SERVER_DIED ->
                                    errorResolver.resolveErrorString(ServerDiedErrorProvider)
                                MediaPlayer.MEDIA_ERROR_UNKNOWN ->
                                    errorResolver.resolveErrorString(UnknownPlaybackErrorProvider)
                                // code sent by the playback service when the audio file is missing
                                808 -> R.string.file_not_found_playback
                                else -> R.string.unknown_playback_error
                            }

                            // The snackbar is stored in the field and shown for the long duration
                            // on the root coordinator layout.
                            snackbar = Snackbar.make(
                                requireView().findViewById<CoordinatorLayout>(
                                    ViewIds.rootCoordinatorLayout
                                ),
                                errorMessageId,
                                Snackbar.LENGTH_LONG
                            ).also {
                                it.show()
                            }
                        }
                        "OnReset" -> {
                            // Unlike OnStopped, this restarts ticking from the current position,
                            // after rewinding a seek bar that sits at or past its max.
                            view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                                ?.setPlayPauseStatus(PlayPauseStatus.INIT)
                            val seekBar = view?.findViewById<SeekBar>(ViewIds.seekBar)
                            if (seekBar != null) {
                                if (seekBar.progress >= seekBar.max) {
                                    seekBar.progress = 0
                                }

                                startProgressAnimation(seekBar.max)
                            }
                        }
                        "OnPlaybackNotAllowed" -> {
                            // Shown as a warning dialog, leaving the seek bar, the button and the
                            // ticking as they are.
                            dialogHelper.showWarning(
                                resources.getString(R.string.warning),
                                resources.getString(R.string.audio_playback_blocked)
                            )
                        }
                        "OnStopped" -> {
                            // Stopped and paused both halt ticking; they differ only in the button
                            // state they set, INIT versus PAUSED.
                            cancelProgressUpdates()
                            view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                                ?.setPlayPauseStatus(PlayPauseStatus.INIT)
                        }
                        "OnPaused" -> {
                            cancelProgressUpdates()
                            view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                                ?.setPlayPauseStatus(PlayPauseStatus.PAUSED)
                        }
                        "OnResume" -> {
                            // Ticking restarts toward the seek bar's current max; the progress is
                            // not rewound here.
                            view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                                ?.setPlayPauseStatus(PlayPauseStatus.PLAYING)
                            val seekBar = requireView().findViewById<SeekBar>(ViewIds.seekBar)
                            startProgressAnimation(seekBar.max)
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the refresh spinner only if it is showing. Both showTaskDetail and
     * showTaskDetailError call it first, so a pull-to-refresh ends on success or failure.
     */
    private fun hideRefreshIndicator() {
        if (requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout).isRefreshing =
                false
        }
    }

    /**
     * Removes any pending tick. progressAnimating is cleared only when a runnable exists, so
     * before the first startProgressAnimation call the flag is left unchanged.
     */
    private fun cancelProgressUpdates() {
        progressRunnable?.let {
            progressHandler?.removeCallbacks(it)
            progressAnimating = false
        }
    }

    /**
     * Pairs with registerPlaybackReceiver: onStart registers and onStop removes.
     */
    private fun unregisterPlaybackReceiver() {
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(playbackReceiver)
    }

    private fun setupActionButtons() {
        // Arguments are read after onCreate restored the saved value, so a value present in
        // arguments wins; a missing key gives false.
        arguments?.let {
            openedFromApproval = it.getBoolean("openedFromApproval", false)
        }

        // The edit button starts unclickable; showTaskDetail enables it only for editable tasks
        // opened from approval.
        requireView().findViewById<FloatingActionButton>(ViewIds.editFabButton).isClickable =
            false

        requireView().findViewById<FloatingActionButton>(ViewIds.editFabButton).setOnClickListener {
            openTaskEditor()
        }

        // Dispatches on the status stored on the task, not on the button. This handler only sends
        // intents; the button changes when the service's broadcasts arrive.
        view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)?.setOnClickListener {
            this.taskDetailPresenter.task?.let { task ->
                when (task.playPauseStatus) {
                    PlayPauseStatus.PAUSED.value -> {
                        // Playback resumes from wherever the seek bar is, so a drag while paused
                        // moves the playback position; the position is 0 if the view is gone.
                        val serviceIntent = Intent(dictateApp(this), PlaybackService::class.java)
                        serviceIntent.action = "ResumePlayback"
                        serviceIntent.putExtra(
                            "Progress",
                            view?.findViewById<SeekBar>(ViewIds.seekBar)?.progress ?: 0
                        )
                        ContextCompat.startForegroundService(dictateApp(this), serviceIntent)

                    }
                    PlayPauseStatus.PLAYING.value -> {
                        val serviceIntent = Intent(dictateApp(this), PlaybackService::class.java)
                        serviceIntent.action = "PausePlayback"
                        serviceIntent.putExtra(
                            "Progress",
                            requireView().findViewById<SeekBar>(ViewIds.seekBar).progress
                        )
                        // This pause passes CanStopService false, unlike the bare PausePlayback
                        // sent from onPause.
                        serviceIntent.putExtra("CanStopService", false)
                        ContextCompat.startForegroundService(dictateApp(this), serviceIntent)

                    }
                    PlayPauseStatus.INIT.value, PlayPauseStatus.PLAYBACK_ERROR.value -> {

                        // Being within 500 ms of the end counts as finished, and playback starts
                        // over. With max 60000, progress 59600 leaves 400, so progress goes to 0;
                        // progress 59000 leaves 1000, so playback starts at 59000.
                        if ((requireView().findViewById<SeekBar>(ViewIds.seekBar).max - requireView().findViewById<SeekBar>(
                                ViewIds.seekBar
                            ).progress) <= 500
                        ) {
                            requireView().findViewById<SeekBar>(ViewIds.seekBar).progress = 0
                        }

                        // Nothing is sent when the task has no mp3 path or the path is empty.
                        // Otherwise the service gets the task id, the path and the start position,
                        // with ForcePlayback false.
                        val path = task.audio?.mp3
                        if (path != null && path.isNotEmpty()) {
                            val serviceIntent =
                                Intent(dictateApp(this), PlaybackService::class.java)
                            serviceIntent.action = "StartPlayback"
                            serviceIntent.putExtra("taskId", task.id)
                            serviceIntent.putExtra("AbsoluteAudioPath", path)
                            serviceIntent.putExtra(
                                "Progress",
                                requireView().findViewById<SeekBar>(ViewIds.seekBar).progress
                            )
                            serviceIntent.putExtra("ForcePlayback", false)
                            ContextCompat.startForegroundService(dictateApp(this), serviceIntent)

                        }
                    }

                }

            }
        }

        // Reject first asks through RejectDocumentDialog. A true result goes on to the reject
        // confirmation; a false one opens the send-back dialog with an empty reason.
        requireView().findViewById<LeftDrawableTextButton>(ViewIds.rejectButton)
            .setOnClickListener {
                DialogHelper.showDialog(this, RejectDocumentDialog.newInstance())
                taskDetailRouter.observeResult(this) { wasRejected ->
                    dialogHelper.dismiss()
                    if (wasRejected) {
                        this@TaskDetailFragment.showApproveRejectDialog(false)
                    } else {
                        this@TaskDetailFragment.showSendBackDialog("")
                    }
                }
            }

        // Approve goes straight to the confirmation dialog.
        requireView().findViewById<LeftDrawableTextButton>(ViewIds.approveButton)
            .setOnClickListener {
                this@TaskDetailFragment.showApproveRejectDialog(true)
            }

        // The notes and attachments buttons and their counter badges appear only when their
        // feature flag is on; showTaskUpdated later sets the badges per task.
        if (FeatureFlags.isNotesEnabled) {
            requireView().findViewById<ImageButton>(ViewIds.notesButton).visibility =
                View.VISIBLE
            requireView().findViewById<CardView>(ViewIds.notesButtonCounterContainer).visibility =
                View.VISIBLE

            requireView().findViewById<ImageButton>(ViewIds.notesButton)
                .setOnClickListener { openNotesIfAvailable() }
        } else {
            requireView().findViewById<ImageButton>(ViewIds.notesButton).visibility =
                View.GONE
            requireView().findViewById<CardView>(ViewIds.notesButtonCounterContainer).visibility =
                View.GONE
        }

        if (FeatureFlags.isAttachmentsEnabled) {
            requireView().findViewById<ImageButton>(ViewIds.attachmentsButton)
                .also {
                    it.visibility = View.VISIBLE
                }
            requireView().findViewById<CardView>(ViewIds.attachmentButtonCounterContainer)
                .also {
                    it.visibility = View.VISIBLE
                }

            requireView().findViewById<ImageButton>(ViewIds.attachmentsButton)
                .setOnClickListener { openAttachmentsIfAvailable() }
        } else {
            requireView().findViewById<ImageButton>(ViewIds.attachmentsButton)
                .also {
                    it.visibility = View.GONE
                }
            requireView().findViewById<CardView>(ViewIds.attachmentButtonCounterContainer)
                .also {
                    it.visibility = View.GONE
                }
        }
    }

    /**
     * The duration is captured in the listener closure. It is filled from the task's audio
     * metadata on the first user drag where that value is non-zero, and reused after that.
     */
    private fun setupSeekBar() {
        var duration = 0L
        requireView().findViewById<SeekBar>(ViewIds.seekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags update the time text here. Programmatic progress changes from
                // the tick animation are written by the tick runnable instead.
                if (fromUser) {
                    if (timeLabel.isEmpty()) {
                        timeLabel = TimeFormatter.formatShort(seekBar.max / 1000L)
                    }
                    if (duration == 0L) {
                        duration = taskDetailPresenter.task?.audioMeta?.duration?.toLong() ?: 0L
                    }

                    // Near the end, the total label is shown as the elapsed time. With duration
                    // 60000, progress 59700 leaves 300, which is at most 500, so both parts show
                    // the total label; at progress 30000 the short form of 30 seconds is shown.
                    val elapsedText =
                        if ((duration - seekBar.progress) <= 500L) {
                            timeLabel
                        } else {
                            TimeFormatter.formatShort(seekBar.progress / 1000L)
                        }
                    requireView().findViewById<TextView>(ViewIds.timeCount).text =
                        resources.getString(
                            R.string.time_placeholder,
                            elapsedText,
                            timeLabel
                        )
                }
            }

            // A drag during playback pauses the service at the touch position, marks the button
            // PAUSED, and records that playback should resume when the drag ends.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                resumeAfterSeek = this@TaskDetailFragment.playing
                if (this@TaskDetailFragment.playing) {
                    view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                        ?.setPlayPauseStatus(PlayPauseStatus.PAUSED)

                    val serviceIntent = Intent(dictateApp(this@TaskDetailFragment), PlaybackService::class.java)
                    serviceIntent.action = "PausePlayback"
                    serviceIntent.putExtra("Progress", seekBar.progress)
                    serviceIntent.putExtra("CanStopService", false)
                    ContextCompat.startForegroundService(dictateApp(this@TaskDetailFragment), serviceIntent)

                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Resumes at the drop position only if playback was running when the drag began
                // and the service has since reported that it stopped. playing changes only through
                // NotifyPlayingChanged, so if that broadcast has not arrived yet, nothing is
                // resumed.
                if (!this@TaskDetailFragment.playing && resumeAfterSeek) {
                    view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                        ?.setPlayPauseStatus(PlayPauseStatus.PLAYING)

                    val serviceIntent = Intent(dictateApp(this@TaskDetailFragment), PlaybackService::class.java)
                    serviceIntent.action = "ResumePlayback"
                    serviceIntent.putExtra("Progress", seekBar?.progress ?: 0)
                    ContextCompat.startForegroundService(dictateApp(this@TaskDetailFragment), serviceIntent)

                }
            }
        })
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(ViewIds.toolbar)
            .setNavigationIcon(R.drawable.abc_ic_ab_back_material_fragment)
        requireView().findViewById<Toolbar>(ViewIds.toolbar)
            .setTitle(R.string.preview)
        // Back navigation goes through dialogHelper.dismiss, the same as the home menu item.
        requireView().findViewById<Toolbar>(ViewIds.toolbar)
            .setNavigationOnClickListener {
                dialogHelper.dismiss()
            }
    }

    /**
     * A detail restored in onCreate is shown at once. The task is then loaded by the taskId
     * argument (-1 when absent) and the detail requested, with the presenter deciding whether a
     * fetch is needed. Without arguments, nothing is loaded.
     */
    private fun loadTaskDetails() {
        taskDetailPresenter.taskDetail?.let { detail ->
            showTaskDetail(detail, taskDetailPresenter.isTaskEditable)
        }

        arguments?.let {
            taskDetailPresenter.loadTask(it.getInt("taskId", -1))
            taskDetailPresenter.requestTaskDetailIfNeeded()
        }
    }

    private fun setupWebView() {
        // Pinch zoom stays on without the on-screen zoom buttons.
        requireView().findViewById<WebView>(ViewIds.documentWebView).settings.apply {
            builtInZoomControls = true
            displayZoomControls = false
        }

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout)
            .setColorSchemeResources(
                R.color.progressBarPrimary,
                R.color.colorAccentSecondary,
                R.color.colorAccentQuaternary
            )

        // Pull-to-refresh asks the presenter again; showTaskDetail or showTaskDetailError then
        // hides the spinner.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout)
            .setOnRefreshListener {
                taskDetailPresenter.requestTaskDetailIfNeeded()
            }
    }

    /**
     * Fills the time counter from the task's audio metadata and sets timeLabel from the metadata
     * duration, replacing any earlier value; it does nothing when metadata is missing.
     */
    private fun updateTimeLabel(
        task: Task
    ) {
        task.audioMeta?.let { audioMeta ->
            // while playing, a label that is already shown is left as it is
            if (this.playing && this@TaskDetailFragment.requireView()
                    .findViewById<TextView>(ViewIds.timeCount).text.trim().isNotEmpty()
            ) {
                return
            }
            timeLabel =
                TimeFormatter.formatLong(audioMeta.duration / 1000)
            // The seek bar max is used once the service has set it. While the max is still 0, as
            // after resetSeekBar, the metadata duration is used instead. For example, max 0,
            // duration 45000 and progress 44600 leave 400, so the elapsed part shows the total
            // label.
            val max =
                if (requireView().findViewById<SeekBar>(ViewIds.seekBar).max == 0) {
                    audioMeta.duration.toLong()
                } else {
                    requireView().findViewById<SeekBar>(ViewIds.seekBar).max.toLong()
                }
            val elapsedText =
                if ((max - requireView().findViewById<SeekBar>(ViewIds.seekBar).progress) <= 500L) {
                    timeLabel
                } else {
                    TimeFormatter.formatShort(
                        requireView().findViewById<SeekBar>(ViewIds.seekBar).progress / 1000L
                    )
                }
            requireView().findViewById<TextView>(ViewIds.timeCount).text =
                resources.getString(R.string.time_placeholder, elapsedText, timeLabel)

        }
    }

    /**
     * Receives only intents whose action equals PlaybackService.className, which onReceive checks
     * again.
     */
    private fun registerPlaybackReceiver() {
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(
                playbackReceiver,
                IntentFilter(PlaybackService.className)
            )
    }

    /**
     * Zeroes the seek bar until the service or the task metadata supply a real duration;
     * onViewCreated calls it.
     */
    private fun resetSeekBar() {
        requireView().findViewById<SeekBar>(ViewIds.seekBar).max = 0
        requireView().findViewById<SeekBar>(ViewIds.seekBar).progress = 0
    }

    /**
     * Shows the confirmation dialog. On its result, it closes the dialog, tells the router an
     * update is under way, and 200 ms later asks the presenter to set the task status. An
     * exception from posting goes to LoggerDelegate.emitter when one is set.
     */
    private fun showApproveRejectDialog(approve: Boolean) {
        DialogHelper.showDialog(this, ConfirmApproveRejectDialog.newInstance())
        taskDetailRouter.confirmApproveReject(approve, this) { wasApproved ->
            dialogHelper.dismiss()
            taskDetailRouter.notifyUpdating()
            try {
                Handler().postDelayed({
                    taskDetailPresenter.updateTaskStatus(wasApproved)
                }, 200)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
    }

    /**
     * Codes 600, 601 and 602 use local strings, and 600 also formats the code into its text; any
     * other code shows the server's message. A blank result falls back to the unknown-error text
     * with the code, so code 404 with a blank message shows that text for 404.
     */
    private fun presentError(message: ErrorMessage) {
        val code = message.code
            // Read only for codes 600 to 602.
            val errorMessageFallbackId =
                when (code) {
                    600 -> R.string.unknown_error
                    601 -> R.string.internet_error
                    602 -> R.string.connection_timeout
                    else -> {
                        message.code
                    }
                }
            val errorMsg =
                if (code in 600..602) {
                    if (code == 600) {
                        resources.getString(errorMessageFallbackId, code)
                    } else {
                        resources.getString(errorMessageFallbackId)
                    }
                } else {
                    message.message
                }
            showWarningDialog(
                resources.getString(R.string.error_happen),
                if (errorMsg.isBlank()) String.format(
                    resources.getString(R.string.unknown_error),
                    code
                ) else errorMsg
            )

    }

    /**
     * Does nothing when notes are disabled, when there is no task, or when the task is invalid.
     * The last argument is true when the task has no notes.
     */
    private fun openNotesIfAvailable() {
        if (!FeatureFlags.isNotesEnabled) return
        val task = taskDetailPresenter.task
        if (task != null) {
            if (!task.isValid) {
                return
            }
            if (ready()) {
                dialogHelper.showNotes(false, task.id, !task.hasNotes)
            }
        }
    }

    /**
     * Shows the send-back dialog. A null result clicks the reject button again, but only while the
     * fragment is still added and visible; a non-null reason marks the list as updating and sends
     * the task back with it.
     */
    private fun showSendBackDialog(reason: String) {
        DialogHelper.showDialog(this, SendBackDocumentDialog.newInstance())
        taskDetailRouter.sendBack(reason, this) {
            dialogHelper.dismiss()
            if (it == null) {
                if (isAdded && isVisible) {
                    requireView().findViewById<LeftDrawableTextButton>(ViewIds.rejectButton)
                        .performClick()
                }
            } else {
                taskDetailRouter.notifyUpdating()
                taskDetailPresenter.sendBackTask(it, true)
            }
        }
    }

    /**
     * Applies the same guards as openNotesIfAvailable to attachments; the last argument is true
     * when the task has none.
     */
    private fun openAttachmentsIfAvailable() {
        if (!FeatureFlags.isAttachmentsEnabled) return
        val task = taskDetailPresenter.task
        if (task != null) {
            if (!task.isValid) {
                return
            }
            if (ready()) {
                dialogHelper.openAttachments(task.id, !task.hasAttachments)
            }
        }
    }

    /**
     * Needs both a task and its detail. The edited detail returned by the router replaces the
     * presenter's copy and is rendered as editable.
     */
    private fun openTaskEditor() {
        taskDetailPresenter.task?.let { task ->
            taskDetailPresenter.taskDetail?.let { taskDetail ->
                DialogHelper.showDialog(this, TaskEditorFragment.newInstance())
                taskDetailRouter.openEditor(task.id, taskDetail, this) {
                    taskDetailPresenter.taskDetail = it
                    showTaskDetail(it, true)
                }
            }
        }
    }

    /**
     * Waits 500 ms and checks ready() again, because the fragment may be detached by then.
     */
    private fun showWarningDialog(title: String, message: String) {
        if (ready()) {
            try {
                Handler().postDelayed({
                    if (ready()) {
                        dialogHelper.showWarning(title, message)
                    }
                }, 500)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
    }

    /**
     * Drives the seek bar between service broadcasts. It removes any pending tick and restarts
     * from the seek bar's current progress on a new Handler. Each tick advances currentProgress by
     * 100, animates the bar linearly over 100 ms, refreshes the time text, and reschedules itself
     * 100 ms later while progressAnimating holds and currentProgress is below duration. For
     * example, progress 2000 and duration 2250 tick to 2100, 2200 and 2300, then stop.
     */
    fun startProgressAnimation(duration: Int) {
        progressRunnable?.let { progressHandler?.removeCallbacks(it) }
        progressAnimating = true
        currentProgress = requireView().findViewById<SeekBar>(ViewIds.seekBar).progress
        progressHandler = Handler()
        val mInterpolator = LinearInterpolator()
        // The animator writes its values into the seek bar. Progress set this way arrives with
        // fromUser false, so the seek listener ignores it.
        val animatorListener = ValueAnimator.AnimatorUpdateListener {

            (it.animatedValue as? Int)?.let {
                view?.findViewById<SeekBar>(ViewIds.seekBar)?.progress = it
            }
        }

        // Cached per call, it stays 0 until the task is valid and has audio metadata. While it is
        // 0, the difference below is negative, so the total label is shown in place of the elapsed
        // time.
        var cachedDuration = 0L
        progressRunnable = Runnable {
            currentProgress += 100

            // Animates from the previous position to the new one over the same 100 ms as the tick
            // interval, so consecutive ticks join up.
            ValueAnimator.ofInt(currentProgress - 100, currentProgress)?.apply {
                this.duration = 100
                addUpdateListener(animatorListener)
                interpolator = mInterpolator
                start()
            }

            if (timeLabel.isEmpty()) {
                timeLabel =
                    TimeFormatter.formatShort(
                        requireView().findViewById<SeekBar>(ViewIds.seekBar).max / 1000L
                    )
            }
            if (cachedDuration == 0L) {
                val task = taskDetailPresenter.task
                cachedDuration =
                    if (task != null && task.isValid) (task.audioMeta?.duration?.toLong()
                        ?: 0L) else 0L
            }

            view?.findViewById<TextView>(ViewIds.timeCount)?.text =
                resources.getString(
                    R.string.time_placeholder,
                    if ((cachedDuration - currentProgress) <= 500) {
                        timeLabel
                    } else {
                        TimeFormatter.formatShort(currentProgress.toLong() / 1000L)
                    },
                    timeLabel
                )

            // duration here is the value passed to this call, which can differ from the seek bar's
            // max.
            progressRunnable?.let {
                if (progressAnimating && currentProgress < duration) {
                    progressHandler?.postDelayed(
                        it,
                        100
                    )
                } else {
                    cancelProgressUpdates()
                }
            }
        }
        // The first tick runs as soon as the handler reaches it.
        progressRunnable?.let { progressHandler?.post(it) }
    }

    /**
     * Injection must precede every presenter and router access below. Saved state restores the
     * HTML flag, the send-back reason, the detail and openedFromApproval.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        component.inject(this)
        taskDetailPresenter.attachView(this)
        htmlLoaded = savedInstanceState?.getBoolean("htmlLoaded") ?: false
        savedInstanceState?.getString("reason")?.let { taskDetailPresenter.reason = it }
        savedInstanceState?.getParcelable<TaskDetail>("taskDetail")
            ?.let { taskDetailPresenter.taskDetail = it }
        savedInstanceState?.getBoolean("openedFromApproval")?.let {
            this.openedFromApproval = it
        }
        taskDetailRouter.attachView(this)
    }

    /**
     * Stops receiving service events; on return, onStart registers again and metadataPending
     * drives a re-sync.
     */
    override fun onStop() {
        super.onStop()
        this.unregisterPlaybackReceiver()
    }

    /**
     * The toolbar home item closes through dialogHelper, like the navigation icon.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                dialogHelper.dismiss()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Pauses the service on every fragment pause, without a Progress extra. metadataPending and
     * htmlLoaded are reset so the next task update re-syncs playback and the next preview load
     * fades in without blanking first.
     */
    override fun onPause() {
        val serviceIntent = Intent(dictateApp(this), PlaybackService::class.java)
        serviceIntent.action = "PausePlayback"
        ContextCompat.startForegroundService(dictateApp(this), serviceIntent)

        super.onPause()
        metadataPending = true
        this.htmlLoaded = false
    }

    /**
     * The keys match those read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("htmlLoaded", this.htmlLoaded)
        outState.putString("reason", taskDetailPresenter.reason)
        outState.putParcelable("taskDetail", taskDetailPresenter.taskDetail)
        outState.putBoolean("openedFromApproval", this.openedFromApproval)
        super.onSaveInstanceState(outState)
    }

    /**
     * Tracks the screen, reloads the task data, and only then starts listening to the service; the
     * receiver stays registered until onStop.
     */
    override fun onStart() {
        super.onStart()
        AnalyticsTracker.trackScreen(requireActivity(), "Task Detail Fragment")
        loadTaskDetails()
        registerPlaybackReceiver()
    }

    /**
     * Listeners are attached before resetSeekBar; its programmatic changes do not come from the
     * user, so the seek listener ignores them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupActionButtons()
        setupToolbar()
        setupWebView()
        setupSeekBar()
        resetSeekBar()
    }

    /**
     * Means attached to an activity; the delayed callbacks check it before touching the UI.
     */
    override fun ready() = isAdded

    override fun showInvalidToken() {
        dialogHelper.dismiss()
    }

    /**
     * Hides the document and shows the warning container.
     */
    override fun showLoading() {
        requireView().findViewById<WebView>(ViewIds.documentWebView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.containerWarningView).visibility =
            View.VISIBLE
    }

    /**
     * Closes the current dialog, then after 500 ms shows the error and reopens the send-back
     * dialog with the same reason so it can be sent again.
     */
    override fun showSendBackError(errorMessage: ErrorMessage, reason: String) {
        dialogHelper.dismiss()
        try {
            Handler().postDelayed({
                presentError(errorMessage)
                showSendBackDialog(reason)
            }, 500)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    /**
     * After 500 ms, unless the fragment is being removed, confirms with a short snackbar; when the
     * snackbar is dismissed, dialogHelper.dismiss is called twice.
     */
    override fun showSendBackSuccessful() {
        try {
            Handler().postDelayed({
                if (!isRemoving) {
                    Snackbar.make(
                        requireView().findViewById<CoordinatorLayout>(ViewIds.rootCoordinatorLayout),
                        R.string.send_back_sent,
                        Snackbar.LENGTH_SHORT
                    ).apply {
                        addCallback(object : Snackbar.Callback() {
                            override fun onDismissed(snackBar: Snackbar, event: Int) {
                                super.onDismissed(snackBar, event)
                                dialogHelper.dismiss()
                                dialogHelper.dismiss()
                            }
                        })
                    }.also { snackbar ->
                        snackbar.show()
                    }
                }
            }, 500)
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    /**
     * Renders the detail to HTML asynchronously and ignores the result if the fragment is no
     * longer added.
     */
    @SuppressLint("RestrictedApi")
    override fun showTaskDetail(taskDetail: TaskDetail, editable: Boolean) {
        hideRefreshIndicator()
        createPreviewHTMLAsync(taskDetail, "#000000", 16, 16) { html ->
            if (!ready()) return@createPreviewHTMLAsync
            if (html.isNotEmpty()) {
                // The edit button needs three conditions: an editable task, the approval entry
                // point, and editApprovalEnabled on the presenter.
                if (
                    editable &&
                    openedFromApproval &&
                    taskDetailPresenter.editApprovalEnabled
                ) {
                    requireView().findViewById<FloatingActionButton>(ViewIds.editFabButton)
                        .also {
                            it.visibility = View.VISIBLE
                            it.isClickable = true
                        }
                } else {
                    requireView().findViewById<FloatingActionButton>(ViewIds.editFabButton)
                        .visibility = View.GONE
                }
                requireView().findViewById<WebView>(ViewIds.documentWebView)
                    .setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                // On a reload the page is blanked first; a first load fades the document in
                // instead, below.
                if (this@TaskDetailFragment.htmlLoaded) {
                    requireView().findViewById<WebView>(ViewIds.documentWebView)
                        .loadUrl("about:blank")
                }
                requireView().findViewById<WebView>(ViewIds.documentWebView).settings.textZoom = 80
                // Base64 encoding keeps characters such as # and % in the HTML from being read as
                // URL syntax by loadData.
                val encodedData =
                    Base64.encodeToString(html.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                requireView().findViewById<WebView>(ViewIds.documentWebView)
                    .loadData(encodedData, "text/html; charset=utf-8", "base64")
                // showLoading hid the WebView while the detail was on its way.
                requireView().findViewById<WebView>(ViewIds.documentWebView).visibility = View.VISIBLE
                // Only the first load hides the warning container and fades the document in over
                // 500 ms; later loads replace the page in place.
                if (!this@TaskDetailFragment.htmlLoaded) {
                    requireView().findViewById<LinearLayout>(ViewIds.containerWarningView).visibility =
                        View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout).alpha =
                        0f
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout).visibility =
                        View.VISIBLE
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout)
                        .animate().alpha(1f).setDuration(500).start()
                }
                htmlLoaded = true
            } else {
                // Empty HTML leaves nothing to show: the edit button is hidden, and a
                // no-transcription message fades in after a 500 ms delay.
                requireView().findViewById<FloatingActionButton>(ViewIds.editFabButton).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.containerWarningView).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(ViewIds.waves).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.warningTextView).alpha =
                    0f
                requireView().findViewById<TextView>(ViewIds.warningTextView).text =
                    resources.getText(R.string.no_transcription)
                requireView().findViewById<TextView>(ViewIds.warningTextView).animate()
                    .alpha(1f).setStartDelay(500).setDuration(500).start()
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout).visibility =
                    View.GONE
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun showTaskDetailError(errorMessage: ErrorMessage) {
        // Once a preview is loaded, a failed reload only warns and keeps the current document;
        // otherwise the failure replaces the document area with a message.
        hideRefreshIndicator()
        if (htmlLoaded) {
            dialogHelper.showWarning(
                resources.getString(R.string.warning),
                resources.getString(R.string.failed_reload_transcription)
            )
            return
        }
        requireView().findViewById<FloatingActionButton>(ViewIds.editFabButton).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.containerWarningView).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.warningTextView).alpha = 0f
        requireView().findViewById<TextView>(ViewIds.warningTextView).text =
            resources.getText(R.string.failed_load_transcription)
        requireView().findViewById<TextView>(ViewIds.warningTextView).animate().alpha(1f)
            .setStartDelay(500).setDuration(500).start()
        requireView().findViewById<ImageView>(ViewIds.waves).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout).visibility =
            View.GONE
    }

    /**
     * Closes the dialog before showing the mapped error.
     */
    override fun showTaskUpdateError(errorMessage: ErrorMessage) {
        dialogHelper.dismiss()
        presentError(errorMessage)
    }

    /**
     * Runs after every task update, but re-syncs playback only once per resume, gated by
     * metadataPending.
     */
    override fun showTaskUpdated() {
        if (isAdded) {
            taskDetailPresenter.task?.let { task ->
                if (metadataPending) {
                    metadataPending = false
                    when (task.playPauseStatus) {
                        // Playing or paused: the label is drawn from metadata, then the service is
                        // asked for its real position, which arrives as
                        // OnRealPlaybackMetadataFetch. Any status other than these and INIT
                        // consumes metadataPending and leaves the seek bar alone.
                        PlayPauseStatus.PLAYING.value, PlayPauseStatus.PAUSED.value -> {

                            updateTimeLabel(task)

                            val serviceIntent =
                                Intent(dictateApp(this), PlaybackService::class.java)
                            serviceIntent.action = "FetchPlaybackMetadata"
                            ContextCompat.startForegroundService(dictateApp(this), serviceIntent)

                        }
                        // Idle: zeroing the seek bar makes updateTimeLabel fall back to the
                        // metadata duration.
                        PlayPauseStatus.INIT.value -> {
                            requireView().findViewById<SeekBar>(ViewIds.seekBar).max = 0
                            requireView().findViewById<SeekBar>(ViewIds.seekBar).progress = 0
                            updateTimeLabel(task)
                        }
                    }

                }

                // Only the first element of the formatter's pair is used, as spannable title text.
                val formattedText = TaskTextFormatter.format(
                    task,
                    TextAppearanceSpan(context, R.style.TaskTitle),
                    TextAppearanceSpan(context, R.style.TaskVidDob),
                    shortTimeFormat,
                    longTimeFormat,
                    resources.getString(R.string.no_name)
                )
                requireView().findViewById<TextView>(ViewIds.titleView)
                    .setText(formattedText.first, TextView.BufferType.SPANNABLE)

                if (FeatureFlags.isNotesEnabled) {
                    requireView().findViewById<ImageButton>(ViewIds.notesButton).visibility =
                        View.VISIBLE

                    // A check mark in the badge shows that the task has notes; the attachments
                    // block below follows the same pattern.
                    if (task.hasNotes) {
                        requireView().findViewById<CardView>(ViewIds.notesButtonCounterContainer).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.notesButtonCounterTextView).text =
                            "\u2713"
                    } else {
                        requireView().findViewById<CardView>(ViewIds.notesButtonCounterContainer).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(ViewIds.notesButtonCounterTextView).text =
                            null
                    }
                } else {
                    requireView().findViewById<ImageButton>(ViewIds.notesButton).visibility =
                        View.GONE
                    requireView().findViewById<CardView>(ViewIds.notesButtonCounterContainer).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(ViewIds.notesButtonCounterTextView).text =
                        null
                }

                if (FeatureFlags.isAttachmentsEnabled) {
                    requireView().findViewById<ImageButton>(ViewIds.attachmentsButton).visibility =
                        View.VISIBLE

                    if (task.hasAttachments) {
                        requireView().findViewById<CardView>(ViewIds.attachmentButtonCounterContainer).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.attachmentButtonCounterTextView).text =
                            "\u2713"
                    } else {
                        requireView().findViewById<CardView>(ViewIds.attachmentButtonCounterContainer).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(ViewIds.attachmentButtonCounterTextView).text =
                            null
                    }
                } else {
                    requireView().findViewById<ImageButton>(ViewIds.attachmentsButton).visibility =
                        View.GONE
                    requireView().findViewById<CardView>(ViewIds.attachmentButtonCounterContainer).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(ViewIds.attachmentButtonCounterTextView).text =
                        null
                }

                // A zero duration and missing metadata are treated alike: the button is disabled
                // at 40% alpha with an unavailable-audio text, and the seek bar and counter are
                // hidden.
                task.audioMeta?.let { audioMeta ->
                    if (audioMeta.duration == 0.0) {
                        view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                            ?.setPlayPauseStatus(PlayPauseStatus.INIT)
                        view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                            ?.setTimerText(
                                resources.getString(
                                    R.string.unavailable_audio
                                )
                            )

                        view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)?.isEnabled =
                            false
                        view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)?.alpha =
                            0.4f

                        requireView().findViewById<SeekBar>(ViewIds.seekBar).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(ViewIds.timeCount).visibility =
                            View.GONE
                    } else {
                        // The stored status is used as an index into PlayPauseStatus.values(), so
                        // it must be a valid ordinal.
                        view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                            ?.setPlayPauseStatus(
                                PlayPauseStatus.values()[task.playPauseStatus],
                                audioMeta.duration
                            )

                        view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)?.alpha =
                            1f
                        view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)?.isEnabled =
                            true

                        requireView().findViewById<SeekBar>(ViewIds.seekBar).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(ViewIds.timeCount).visibility =
                            View.VISIBLE
                    }
                } ?: run {
                    view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                        ?.setPlayPauseStatus(PlayPauseStatus.INIT)
                    view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)
                        ?.setTimerText(resources.getString(R.string.unavailable_audio))

                    view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)?.isEnabled =
                        false
                    view?.findViewById<PlayPauseButton>(ViewIds.playPauseButton)?.alpha =
                        0.4f

                    requireView().findViewById<SeekBar>(ViewIds.seekBar).visibility = View.GONE
                    requireView().findViewById<TextView>(ViewIds.timeCount).visibility = View.GONE
                }

                // The approve/reject bar is shown only when the screen was opened from approval
                // and the task is in WFA or WFSA. In every other case the bottom margin is
                // removed, the bar is hidden, and the document area is replaced by the waves image
                // with the processing message.
                if (!openedFromApproval || !(task.status == TaskStatus.WFA.value || task.status == TaskStatus.WFSA.value)) {
                    (requireView().findViewById<ConstraintLayout>(ViewIds.container).layoutParams as CoordinatorLayout.LayoutParams)
                        .apply {
                            this.bottomMargin = 0
                        }.also {
                            requireView().findViewById<LinearLayout>(ViewIds.bottomBar).visibility =
                                View.GONE
                            requireView().findViewById<ConstraintLayout>(ViewIds.container)
                                .layoutParams = it
                        }
                    requireView().findViewById<LinearLayout>(ViewIds.containerWarningView).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(ViewIds.waves).visibility =
                        View.VISIBLE
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.documentSwipeRefreshLayout).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(ViewIds.warningTextView)
                        .setText(R.string.task_processing)
                } else {
                    requireView().findViewById<LinearLayout>(ViewIds.bottomBar).visibility =
                        View.VISIBLE
                }
            }
        }
    }

    /**
     * Confirms approval or deletion with a short snackbar, then calls dialogHelper.dismiss twice
     * once the snackbar is dismissed.
     */
    override fun showTaskValueUpdated(approved: Boolean) {
        Snackbar.make(
            requireView().findViewById<CoordinatorLayout>(ViewIds.rootCoordinatorLayout),
            if (approved) R.string.task_was_approved else R.string.task_was_deleted,
            Snackbar.LENGTH_SHORT
        ).apply {
            addCallback(object : Snackbar.Callback() {
                override fun onDismissed(
                    snackBar: Snackbar,
                    event: Int
                ) {
                    super.onDismissed(snackBar, event)
                    dialogHelper.dismiss()
                    dialogHelper.dismiss()
                }
            })
        }.also { snackbar ->
            snackbar.show()
        }
    }

    /**
     * Visibility here depends only on editable and openedFromApproval, without the
     * editApprovalEnabled check used in showTaskDetail.
     */
    @SuppressLint("RestrictedApi")
    override fun updateEditDocument(editable: Boolean) {
        requireView().findViewById<FloatingActionButton>(ViewIds.editFabButton).visibility =
            if (editable && openedFromApproval) View.VISIBLE else View.GONE
    }

}
