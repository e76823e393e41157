/*
 * Runs an Android foreground service that records audio layers into a task queue, mixes them for
 * playback or upload, and reports every outcome as a local broadcast whose action is TAG and whose
 * kind is the "BroadcastReceiverType" extra. Commands arrive as intent actions in onStartCommand
 * and are dispatched to private handlers, which drive the injected RecorderPresenter and a
 * TaskQueueBuilder. The presenter calls back through the TaskQueueView overrides, which turn its
 * results into broadcasts. A 100 ms Handler ticker keeps the TimelineView in step while recording.
 * Shared flags (taskQueueReset, processing and the phone-call flags) carry state between commands,
 * callbacks and later broadcasts.
 */
package com.garmevex.dictate.service.taskQueueBuilder

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.AppComponentHolder
import com.garmevex.dictate.core.domain.executor.thread.MainThread
import com.garmevex.dictate.di.component.MixComponentFactory
import com.garmevex.dictate.di.module.MixModule
import com.garmevex.dictate.phone.PermissionListenerWrapper
import com.garmevex.dictate.phone.PhoneStateWatcher
import com.garmevex.dictate.phone.checkTimelineStart
import com.garmevex.dictate.util.common.AvailableStorage
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.FileDirectories
import com.garmevex.dictate.notification.NotificationHelper
import com.garmevex.dictate.util.notification.RecordingStopNotifier
import com.garmevex.dictate.notification.StopReason
import com.garmevex.dictate.notification.UploadNotifier
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.model.DocumentType
import com.garmevex.dictate.rules.domain.model.Group
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.WhisperLog
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.appendWhisperLog
import com.garmevex.dictate.rules.helper.AudioRecordingState
import com.garmevex.dictate.rules.helper.nameOfMasterFile
import com.garmevex.dictate.rules.presenter.RecorderPresenter
import com.garmevex.dictate.service.recorderUpload.RecorderUploadService
import com.garmevex.dictate.ui.activity.HomeActivity
import io.tpro.timelineview.TimelineMode
import io.tpro.timelineview.TimelineState
import io.tpro.timelineview.TimelineUpdate
import io.tpro.timelineview.TimelineView
import io.tpro.timelineview.barMapper
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Date
import javax.inject.Inject

/**
 * Acts as the presenter's view and as a ComponentFactory. A bound client can also reach it
 * directly through RecorderBinder.
 */
class RecorderService : Service(),
    RecorderPresenter.TaskQueueView,
    ComponentFactory {

    /**
     * Injected in onCreate, so it must not be touched before onCreate runs.
     */
    @Inject
    lateinit var recorderPresenter: RecorderPresenter

    @Inject
    lateinit var mainThread: MainThread

    /**
     * When this is null, timeline restores are queued, and handlePhoneRinging treats the UI as not
     * visible.
     */
    var listener: RecorderListener? = null

    /**
     * Shared with the ticker Runnable, which keeps a reference to the state object it was started
     * with and mutates its tick.
     */
    private var timelineState: TimelineState = TimelineState.initial()
    /**
     * True from the moment a ticker is posted until it sees stopRequested, so startTimelineTicker
     * never runs two tickers at once.
     */
    private var handlerRunning = false
    /**
     * Read by the running ticker on its next run. Setting it ends the ticker after one more offset
     * update.
     */
    private var stopRequested = false
    /**
     * Counts ticker runs since the last start. restoreTimeline receives it and then it is zeroed.
     */
    private var tickCount = 0
    /**
     * When positive, it replaces the last layer's end position as the "Progress" sent with
     * OnTaskCreatedOrUpdated.
     */
    private var seekProgress = 0
    // True while the layers have to be mixed again before playback
    private var taskQueueReset = true
    /**
     * True while a mix to playback or upload is in progress. startMergeUpload refuses to start
     * another while it is set.
     */
    private var processing = false
    /**
     * Set when a call rings while no visible listener is attached. The next state broadcast reads
     * it and clears it, via consumeStateChangedByPhoneCall.
     */
    private var stateChangedByPhoneCall = false
    /**
     * Remembers whether a take was running when the phone rang, so the stop notice is posted only
     * once, when the ringing ends.
     */
    private var wasRecordingBeforePhoneCall = false
    // Timeline updates waiting for a listener to be attached
    private var pendingTimelineActions: MutableList<() -> Unit> = ArrayList()

    /**
     * Built lazily on first access, which is the inject call in onCreate.
     */
    private val component by lazy {
        MixComponentFactory.builder()
            .appComponent(AppComponentHolder.from(this).appComponent())
            .mixModule(MixModule())
            .build()
    }
    /**
     * One binder instance is shared by every bind.
     */
    private val binder by lazy { RecorderBinder() }
    /**
     * Built eagerly with this service as its owner. It gets its main thread only in onCreate.
     */
    private val taskQueueBuilder = TaskQueueBuilder(this)
    private val timelineView by lazy { TimelineView() }
    /**
     * Built and registered in onCreate. Ringing stops the recording, and the end of ringing may
     * post a stop notice.
     */
    private val phoneStateWatcher by lazy {
        PhoneStateWatcher(object : PermissionListenerWrapper {
            override fun notifyPhoneRinging() {
                handlePhoneRinging()
            }

            override fun notifyPhoneStoppedRinging() {
                resumeAfterPhoneCall()
            }
        })
    }

    /**
     * Ends any running ticker, then sends the listener the current samples as bars together with
     * the recording state. When restoring a stopped timeline whose tick is -1, the cursor is
     * placed after the last bar. For example, 40 samples give tick 40.
     */
    private fun updateTimelineState(restore: Boolean) {
        stopRequested = true
        handlerRunning = false
        // When there are no samples, an empty bar list is sent instead.
        val bars = if (timelineView.hasSamples()) {
            timelineView.samples().map(barMapper())
        } else {
            emptyList()
        }
        // Captured now, so a queued action replays this state object even if timelineState is
        // replaced later.
        val state = timelineState
        if (restore && !state.isRecording && state.tick == -1) {
            state.tick = bars.size
        }
        // tickCount is read and zeroed only when the action actually runs, so a deferred action
        // reports the ticks counted up to that moment.
        val action: () -> Unit = {
            listener?.restoreTimeline(bars, state.isRecording, tickCount, state.tick, state.mode)
            tickCount = 0
        }
        // With no listener yet, the update is kept and replayed by flushPendingTimelineActions.
        if (listener == null) {
            pendingTimelineActions.add(action)
            return
        }
        action()
    }

    /**
     * Runs queued timeline updates in the order they were added, then empties the queue so each
     * one runs once.
     */
    fun flushPendingTimelineActions() {
        for (action in pendingTimelineActions) {
            action()
        }
        pendingTimelineActions.clear()
    }

    /**
     * Stores the state as current and maps its mode to a TimelineUpdate: APPEND offsets, while
     * INSERT and OVERWRITE act at state.tick. It pushes that update with the builder's horizontal
     * offset. NONE returns 0 without touching the view.
     */
    fun computeTimelineOffset(state: TimelineState) : Float {
        timelineState = state
        val offset = when(state.mode) {
            TimelineMode.NONE -> return 0f
            TimelineMode.APPEND -> TimelineUpdate.Offset
            TimelineMode.INSERT -> TimelineUpdate.Insert(state.tick)
            TimelineMode.OVERWRITE -> TimelineUpdate.Overwrite(state.tick)
        }
        val horizontalOffset = taskQueueBuilder.timelineOffset()
        // A failure in the view is only logged, and the caller still gets the offset.
        try {
            timelineView.update(offset, horizontalOffset)
        } catch (ex: Exception) {
            LoggerDelegate.emitter?.invoke(ex)
        }
        return horizontalOffset
    }

    /**
     * Starts a ticker only for a recording state when none is running. The no-argument Handler
     * uses the calling thread's Looper, and the first run is posted with no delay.
     */
    fun startTimelineTicker(state: TimelineState) {
        timelineState = state
        if (!state.isRecording) return
        if (handlerRunning) {
            return
        }
        handlerRunning = true
        stopRequested = false
        tickCount = 0
        val handler: Handler = Handler()
        handler.postDelayed(object: Runnable {
            override fun run() {
                tickCount++
                if (state.mode == TimelineMode.OVERWRITE) {
                    // In OVERWRITE mode the cursor moves one step per run. For example, tick 5
                    // becomes 8 after three runs, which is about 300 ms.
                    state.tick = (state.tick + 1)
                }
                computeTimelineOffset(state)
                // The run that sees stopRequested still computes the offset once, then does not
                // repost, which ends the ticker and lets startTimelineTicker start a new one.
                if (stopRequested) {
                    stopRequested = false
                    handlerRunning = false
                    return
                }
                // Reposts itself every 100 ms, which is about ten timeline updates a second while
                // recording.
                handler.postDelayed(this, 100)
            }
        }, 0)
    }

    /**
     * Changes the mode of the current state in place, which is the same object a running ticker
     * holds if it was started with it.
     */
    fun setTimelineMode(value: TimelineMode) {
        timelineState.mode = value
    }

    /**
     * The ticker notices the stop request on its next run, which is at most 100 ms away.
     */
    private fun stopRecordingTimeline() {
        timelineState.isRecording = false
        stopRequested = true
    }

    /**
     * A broadcast is sent on every call, even when the value does not change.
     */
    private fun setProcessingState(value: Boolean) {
        processing = value
        broadcastProcessingState()
    }

    private fun setupRecorder() {
        recorderPresenter.setupIfNeeded()
    }

    /**
     * Handles the "StartRecording" command. A failed precondition has already been broadcast, so
     * it simply returns. If no queue can be reloaded, a new one is created and the command ends
     * without recording.
     */
    private fun startRecording(intent: Intent) {
        if (checkPreconditions()) {
            return
        }
        if (recorderPresenter.taskQueue == null) {
            recorderPresenter.reloadTaskQueue()
        }
        if (recorderPresenter.taskQueue == null) {
            recorderPresenter.createTaskQueue()
            return
        }

        // In the stopped, recording, insert and overwrite states, a layer is started only when
        // "ForceAppend" is set, and that layer uses OVERWRITE_MODE at the given progress. Without
        // the flag, OnRecordingStated is broadcast without starting a layer.
        when (recorderPresenter.audioRecordingState) {
            AudioRecordingState.STOPPED_MODE, AudioRecordingState.RECORDING_MODE,
            AudioRecordingState.INSERT_MODE, AudioRecordingState.OVERWRITE_MODE -> {
                val screenWidth = intent.getIntExtra("MinScreenWidth", 0)
                val progress = intent.getLongExtra("Progress", 0L)
                val forceAppendMode = intent.getBooleanExtra("ForceAppend", false)
                val started = if (forceAppendMode) tryStartRecordingLayer(screenWidth, progress, AudioRecordingState.OVERWRITE_MODE)
                else true

                // The broadcast is sent when the flag is absent, or when it is set and the layer
                // actually started.
                if (started || !forceAppendMode) {
                    val intent = Intent(TAG)
                    intent.putExtra("BroadcastReceiverType", "OnRecordingStated")
                    intent.putExtra("RecordingState", recorderPresenter.audioRecordingState.value)
                    intent.putExtra("ForceAppend", forceAppendMode)
                    intent.putExtra("FromEditing", false)
                    sendLocal(intent)
                }
            }
            // From idle, a layer always starts at position 0 in RECORDING_MODE.
            AudioRecordingState.IDLE_MODE -> {
                if (recorderPresenter.taskQueue == null) return
                val screenWidth = intent.getIntExtra("MinScreenWidth", 0)
                val started = tryStartRecordingLayer(screenWidth, 0L, AudioRecordingState.RECORDING_MODE)
                if (started) {
                    val intent = Intent(TAG)
                    intent.putExtra("BroadcastReceiverType", "OnRecordingStated")
                    intent.putExtra("RecordingState", AudioRecordingState.IDLE_MODE.value)
                    sendLocal(intent)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Handles "StartEditing". The "EditType" extra is an ordinal into AudioRecordingState.values()
     * and must be a valid index. A missing value (-1) ends the command.
     */
    private fun startEditing(intent: Intent) {
        if (checkPreconditions()) {
            return
        }
        if (recorderPresenter.taskQueue == null) {
            recorderPresenter.reloadTaskQueue()
        }
        if (recorderPresenter.taskQueue == null) return

        val screenWidth = intent.getIntExtra("MinScreenWidth", 0)
        // -1 is the default progress when the extra is absent.
        val progress = intent.getLongExtra("Progress", -1L)
        val editIdx = intent.getIntExtra("EditType", -1)
        if (editIdx == -1) return

        val state = AudioRecordingState.values()[editIdx]
        // Only INSERT_MODE and OVERWRITE_MODE set a timeline mode and start a layer. Any other
        // state counts as not started, and nothing is broadcast.
        val started = when (state) {
            AudioRecordingState.INSERT_MODE -> {
                setTimelineMode(TimelineMode.INSERT)
                tryStartRecordingLayer(screenWidth, progress, state)
            }
            AudioRecordingState.OVERWRITE_MODE -> {
                setTimelineMode(TimelineMode.OVERWRITE)
                tryStartRecordingLayer(screenWidth, progress, state)
            }
            else -> false
        }

        if (started) {
            // "LayersCount" is 0 when there is no queue or it has no layers.
            val size = recorderPresenter.taskQueue?.layers?.size ?: 0
            val intent = Intent(TAG)
            intent.putExtra("BroadcastReceiverType", "OnRecordingStated")
            intent.putExtra("RecordingState", state.value)
            intent.putExtra("FromEditing", true)
            intent.putExtra("LayersCount", size)
            sendLocal(intent)
        }
    }

    /**
     * Starts one recording layer and returns whether it started. Storage is checked first. Then
     * the presenter's allowed seconds for this progress and state must be positive. Only then are
     * the builder, timer, sample rate and recording state set up, in that order.
     */
    private fun tryStartRecordingLayer(
        screenWidth: Int, progress: Long,
        state: AudioRecordingState
    ): Boolean {
        if (AvailableStorage.freeBytes() > 0L) {
            taskQueueBuilder.setFileDir(getFileDir())
            // A result of zero or less fails with the recording-failed broadcast, which also stops
            // the timeline ticker.
            val seconds = recorderPresenter.availableRecordingSeconds(progress, state)
            if (seconds <= 0) {
                broadcastRecordingFailed()
                return false
            }

            // The builder needs the file directory set above before it starts.
            taskQueueBuilder.start(
                    recorderPresenter.layersCountTaskQueue(), seconds, recorderPresenter.date)
            // The timer's minimum duration comes from FeatureFlags.minDurationMilliseconds, based
            // on the screen width passed in.
            recorderPresenter.startTimer(FeatureFlags.minDurationMilliseconds(screenWidth), progress, state)
            // The sample rate is read only after start, once the builder has been configured.
            recorderPresenter.updateSampleRate(taskQueueBuilder.sampleRate())
            recorderPresenter.audioRecordingStarted(recorderPresenter.stopwatchCount, state)

            return true
        }
        // With no free bytes, this reports a stop from IDLE_MODE, which leads to the "cannot
        // initialize" notification text.
        onRecordingStopped(AudioRecordingState.IDLE_MODE)
        return false
    }

    /**
     * Handles "LoadTaskQueue". A positive "Progress" is kept for the next OnTaskCreatedOrUpdated
     * broadcast. Zero or a missing value leaves the previous seekProgress as it was.
     */
    private fun handleLoadTaskQueue(intent: Intent) {
        val uuid = intent.getStringExtra("uuid") ?: ""
        val restoring = intent.getBooleanExtra("Restoring", true)
        val progress = intent.getIntExtra("Progress", 0)
        if (progress > 0) {
            seekProgress = progress
        }
        // The newly loaded queue has to be mixed again before playback, and any stale processing
        // flag is cleared and broadcast.
        taskQueueReset = true
        setProcessingState(false)
        recorderPresenter.loadTaskQueue(uuid, restoring)
    }

    /**
     * Resets the builder before the presenter, then forces the idle state. keepTask is passed
     * through to the presenter.
     */
    private fun resetQueue(keepTask: Boolean) {
        taskQueueBuilder.reset()
        recorderPresenter.reset(keepTask)
        recorderPresenter.audioRecordingState = AudioRecordingState.IDLE_MODE
    }

    /**
     * Reads the phone-call flag and clears it, so only the first broadcast after the call reports
     * it.
     */
    private fun consumeStateChangedByPhoneCall(): Boolean {
        val changed = stateChangedByPhoneCall
        stateChangedByPhoneCall = false
        return changed
    }

    /**
     * Handles "SaveDraft". An empty queue with no subject is deleted together with its temp files
     * instead of being saved. Otherwise it is saved only when the presenter says it is savable. In
     * every other case nothing happens.
     */
    private fun saveDraft(intent: Intent) {
        val resetTaskQueue = intent.getBooleanExtra("ResetAfterSaveDraft", false)
        if (recorderPresenter.isTaskQueueEmpty && !recorderPresenter.isSubjectSetTaskQueue) {
            TimelineView.deleteTempFiles(File(getFileDir()))
            recorderPresenter.deleteTaskQueue(resetTaskQueue)
            return
        }

        if (recorderPresenter.isTaskQueueSavable) {
            val showNotification = intent.getBooleanExtra("Notify", false)
            recorderPresenter.saveAsDraftTaskQueue(showNotification, resetTaskQueue)
        }
    }

    /**
     * Handles "StartMergePlayback". An active take is stopped first and the whole method runs
     * again. Mixing happens only when taskQueueReset is set. Otherwise the existing master file is
     * reused.
     */
    private fun startMergePlayback() {
        if (taskQueueBuilder.isRecordingActive) {
            stopRecording()
            startMergePlayback()
            return
        }

        // OnMergeToPlaybackStarted is sent before the storage check, so a failed check still
        // follows a start broadcast.
        if (taskQueueReset) {
            sendLocal(Intent(TAG).apply {
                putExtra("BroadcastReceiverType", "OnMergeToPlaybackStarted")
            })
            if (AvailableStorage.freeBytes() <= 0L) {
                setProcessingState(false)
                // processing stays false when storage runs out, and the stop is reported as
                // PLAYBACK_MODE.
                onRecordingStopped(AudioRecordingState.PLAYBACK_MODE)
                return
            }
            // processing stays true until onRecordingMixedToPlayback, onRecordingMixError or a
            // stop clears it.
            setProcessingState(true)
            recorderPresenter.mixAudioToPlayback()
            return
        }

        // The master file name comes from nameOfMasterFile for the current uuid, inside the
        // recordings directory.
        val file = File(getFileDir(), nameOfMasterFile(recorderPresenter.uuid))
        if (file.canRead()) {
            onRecordingMixedToPlayback(recorderPresenter.uuid, file.absolutePath)
        } else {
            // An unreadable master file forces a remix on the next pass.
            taskQueueReset = true
            startMergePlayback()
        }
    }

    /**
     * Handles "StartMergeUpload". It refuses while processing and otherwise follows the same order
     * as playback: stop an active take, check storage, then prepare the upload with the configured
     * encoding.
     */
    private fun startMergeUpload() {
        if (processing) {
            sendLocal(Intent(TAG).apply { putExtra("BroadcastReceiverType", "OnStartMergeError")})
            return
        }

        // stopRecording clears processing, so the call that runs again passes the first check.
        if (taskQueueBuilder.isRecordingActive) {
            stopRecording()
            startMergeUpload()
            return
        } else if (AvailableStorage.freeBytes() <= 0L) {
            setProcessingState(false)
            onRecordingStopped(AudioRecordingState.SENDING_MODE)
            return
        }

        // processing is set before prepareToUpload, so a second request made meanwhile gets
        // OnStartMergeError.
        setProcessingState(true)
        try {
            recorderPresenter.prepareToUpload(FeatureFlags.uploadEncoding())
            sendLocal(Intent(TAG).apply {
                putExtra("BroadcastReceiverType", "NotifyMergeToUploadStarted")
            })
        } catch (ex: Exception) {
            LoggerDelegate.emitter?.invoke(ex)
            setProcessingState(false)
            sendLocal(Intent(TAG).apply {
                putExtra("BroadcastReceiverType", "OnMergeError")
                putExtra("Reason", ex.message)
            })
        }
    }

    /**
     * Stops recording, resets while keeping the task, then stops the service.
     */
    private fun stopService() {
        stopRecording()
        resetQueue(true)
        stopSelf()
    }

    /**
     * Reacts to ringing in one of three ways. Without a queue, the service stops. With a non-empty
     * queue, only the take stops and a failure with reason 11 is broadcast. An empty queue leaves
     * recording running.
     */
    private fun handlePhoneRinging() {
        val listener = listener
        if (listener == null || !listener.isVisible()) {
            stateChangedByPhoneCall = true
        }

        // Without a queue the whole service stops; with a non-empty queue (a take running counts)
        // only recording stops and the failure is broadcast. An empty queue gets neither.
        if (recorderPresenter.taskQueue == null) {
            wasRecordingBeforePhoneCall = taskQueueBuilder.isRecordingActive
            stopService()
        } else if (!recorderPresenter.isTaskQueueEmpty) {
            wasRecordingBeforePhoneCall = taskQueueBuilder.isRecordingActive
            stopRecording()
            sendLocal(Intent(TAG).apply {
                putExtra("BroadcastReceiverType", "OnRecordingFailed")
                putExtra("Reason", 11)
                putExtra("RecordingState", recorderPresenter.audioRecordingState.value)
                putExtra("LayersCount", recorderPresenter.taskQueue?.layers?.size ?: 0)
            })
        }
    }

    /**
     * Runs when ringing ends, from the watcher or the "PHONE_STOPPED_RINGING" command. The stop
     * notice is posted only if a take was active at ring time, and the flag is cleared so a
     * repeated call does nothing.
     */
    private fun resumeAfterPhoneCall() {
        if (wasRecordingBeforePhoneCall) {
            wasRecordingBeforePhoneCall = false
            RecordingStopNotifier.notifyStopped(this, StopReason.PHONE_CALL)
        }
    }

    /**
     * Handles the back button. With "ForceDraft" and a queue that has content or a subject, it
     * saves a draft only if the upload status is NOT_READY or DRAFT. An empty queue with no
     * subject is discarded. Anything else asks the UI through NotifyDeleteTask. Without a queue
     * nothing happens.
     */
    private fun updateTaskAction(intent: Intent) {
        val backPressForceToSaveDraft = intent.getBooleanExtra("ForceDraft", false)
        val forceSaveAsDraftCondition = arrayOf(UploadStatus.NOT_READY.value, UploadStatus.DRAFT.value)
        recorderPresenter.taskQueue?.let {
            if (backPressForceToSaveDraft &&
                (!recorderPresenter.isTaskQueueEmpty || recorderPresenter.isSubjectSetTaskQueue)) {
                if (forceSaveAsDraftCondition.contains(it.uploadStatus)) {
                    val resetTaskQueue = intent.getBooleanExtra("ResetAfterSaveDraft", false)
                    recorderPresenter.saveAsDraftTaskQueue(true, resetTaskQueue)
                    return
                }
            }

            if (recorderPresenter.isTaskQueueEmpty && !recorderPresenter.isSubjectSetTaskQueue) {
                handleTaskEmpty()
                return
            }
            sendLocal(Intent(TAG).apply {
                putExtra("BroadcastReceiverType", "NotifyDeleteTask")
            })
        }
    }

    /**
     * A new queue starts with taskQueueReset set and processing cleared.
     */
    private fun createNewTaskQueue() {
        taskQueueReset = true
        setProcessingState(false)
        recorderPresenter.createTaskQueue()
    }

    /**
     * Recording is stopped before the queue and its temp files are deleted.
     */
    private fun deleteTask(intent: Intent) {
        val resetAfterDeleteTask = intent.getBooleanExtra("ResetAfterDelete", false)
        stopRecording()
        recorderPresenter.deleteTaskQueue(resetAfterDeleteTask)
        TimelineView.deleteTempFiles(File(getFileDir()))
    }

    private fun updateSubject(intent: Intent) {
        // A missing or null "Subject" extra leaves the subject unchanged.
        val subject: Subject? = intent.getParcelableExtra("Subject")
        if (subject != null) {
            recorderPresenter.updateSubject(subject)
        }
    }

    /**
     * Always marks the queue for remixing and clears processing, even when no take is active. Only
     * an active take is stopped in the builder.
     */
    private fun stopRecording() {
        taskQueueReset = true
        setProcessingState(false)
        if (taskQueueBuilder.isRecordingActive) {
            taskQueueBuilder.stop()
        }
    }

    /**
     * Does nothing when applicationContext is null.
     */
    private fun startForegroundNotification() {
        applicationContext?.let { it.foregroundNotify(it) }
    }

    /**
     * Creates the upload channel first, because on Android O and later the builder is bound to
     * that channel id. It then promotes the service to the foreground under id 2, with a tap that
     * opens HomeActivity.
     */
    private fun Context.foregroundNotify(appContext: Context) {
        UploadNotifier.createChannel(appContext, "com.garmevex.notifications.upload")
        val processTitle = getString(R.string.default_service_running_background, getString(R.string.audio_recorder_service))
        val mBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(appContext, "com.garmevex.notifications.upload")
        } else {
            NotificationCompat.Builder(appContext)
        }
        val resultIntent = Intent(appContext, HomeActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP brings an existing HomeActivity forward instead of
        // stacking a new one.
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val resultPendingIntent = PendingIntent.getActivity(appContext, 0, resultIntent, 0)
        with(mBuilder) {
            setSmallIcon(R.mipmap.status_bar_logo)
            setContentTitle(processTitle)
            setContentText(getString(R.string.stop_recorder_service))
            setContentIntent(resultPendingIntent)
            // The accent color is applied only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setColor(ContextCompat.getColor(appContext, R.color.colorAccentPrimary))
            }
        }
        startForeground(2, mBuilder.build())
    }

    /**
     * The empty queue is deleted with its temp files. A failing log write does not stop the
     * broadcast or the service.
     */
    private fun handleTaskEmpty() {
        // The log entry is written only while a queue is still present.
        recorderPresenter.taskQueue?.let {
            try {
                appendWhisperLog(WhisperLog(
                        it.userId, it.idAtServer, it.uuid, Date(), "Task deleted, empty"))
            } catch (ex: Exception) {
                LoggerDelegate.emitter?.invoke(ex)
            }
        }
        TimelineView.deleteTempFiles(File(getFileDir()))
        // false is passed so that onTaskQueueDeleted, if the presenter calls it, stops the service
        // instead of creating a new queue.
        recorderPresenter.deleteTaskQueue(false)
        sendLocal(Intent(TAG).apply { putExtra("BroadcastReceiverType", "OnTaskEmpty") })
        stopSelf()
    }

    /**
     * Returns true when recording must not start, after broadcasting why. The ability to record is
     * checked first (reason 0), then free storage (reason 1).
     */
    private fun checkPreconditions(): Boolean {
        if (!meetsRequirement(false)) {
            sendLocal(Intent(TAG).apply {
                putExtra("BroadcastReceiverType", "OnRecordingFailed")
                putExtra("Reason", 0)
                putExtra("RecordingState", recorderPresenter.audioRecordingState.value)
                putExtra("LayersCount", recorderPresenter.taskQueue?.layers?.size ?: 0)
            })
            return true
        }
        if (!meetsRequirement(true)) {
            sendLocal(Intent(TAG).apply {
                putExtra("BroadcastReceiverType", "OnRecordingFailed")
                putExtra("Reason", 1)
                putExtra("RecordingState", recorderPresenter.audioRecordingState.value)
                putExtra("LayersCount", recorderPresenter.taskQueue?.layers?.size ?: 0)
            })
            return true
        }
        return false
    }

    // Checks free storage when asked for, otherwise whether the recorder can record
    private fun meetsRequirement(storage: Boolean): Boolean {
        if (storage) {
            return AvailableStorage.freeBytes() > 0L
        }
        return taskQueueBuilder.canRecord()
    }

    /**
     * Sends the current queue, as returned by getUnmanagedTaskQueue, together with whether the
     * builder is recording.
     */
    private fun broadcastTaskLoaded() {
        sendLocal(Intent(TAG).apply {
            putExtra("BroadcastReceiverType", "OnTaskLoaded")
            putExtra("TaskQueue", recorderPresenter.getUnmanagedTaskQueue(recorderPresenter.taskQueue))
            putExtra("Recording", isRecording())
        })
    }

    /**
     * Without a queue, the priority sent is 0. With an invalid queue, nothing is sent at all. The
     * elvis fallback applies only when the queue is null, because putExtra returns the non-null
     * Intent.
     */
    private fun broadcastPriorityLoaded() {
        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnPriorityLoaded")
        recorderPresenter.taskQueue?.let {
            if (!it.isValid) return
            intent.putExtra("Priority", it.priority)
        }  ?: intent.putExtra("Priority", 0)
        sendLocal(intent)
    }

    private fun broadcastProcessingState() {
        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "NotifyProcessingState")
        intent.putExtra("NotifyProcessingState", processing)
        sendLocal(intent)
    }

    private fun broadcastRecordingFailed() {
        stopRecordingTimeline()
        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnRecordingFailed")
        intent.putExtra("Reason", 12)
        intent.putExtra("RecordingState", recorderPresenter.audioRecordingState.value)
        intent.putExtra("LayersCount", recorderPresenter.taskQueue?.layers?.size ?: 0)
        sendLocal(intent)
    }

    // The task queue's own group, when valid
    private fun taskQueueGroup(): Group? {
        val taskQueue = recorderPresenter.taskQueue
        if (taskQueue != null && taskQueue.isValid) {
            return taskQueue.group?.takeIf { it.isValid }
        }
        return null
    }

    // The task queue's own document type, when valid
    private fun taskQueueDocumentType(): DocumentType? {
        val taskQueue = recorderPresenter.taskQueue
        if (taskQueue != null && taskQueue.isValid) {
            return taskQueue.documentType?.takeIf { it.isValid }
        }
        return null
    }

    /**
     * Group fallback order: the queue's valid group, then the presenter's selected group, then the
     * user's group. The value may still be null.
     */
    private fun broadcastGroupLoaded() {
        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnGroupLoaded")
        val group = taskQueueGroup()
                ?: recorderPresenter.selectedGroup ?: recorderPresenter.user?.group
        intent.putExtra("Group", group)
        sendLocal(intent)
    }

    /**
     * Uses the same fallback order for both the group and the document type.
     */
    private fun broadcastDocumentTypeLoaded() {
        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnDocumentTypeLoaded")
        val group = taskQueueGroup()
                ?: recorderPresenter.selectedGroup ?: recorderPresenter.user?.group
        intent.putExtra("Group", group)
        val documentType = taskQueueDocumentType()
                ?: recorderPresenter.selectedDocumentType ?: recorderPresenter.user?.documentType
        intent.putExtra("DocumentType", documentType)
        sendLocal(intent)
    }


    /**
     * Reloads the queue when it is missing or invalid, then takes its valid subject, falling back
     * to the valid selected subject. Invalid subjects are sent as null.
     */
    private fun broadcastSubjectLoaded() {
        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnSubjectLoaded")
        val reloadFn = {
            recorderPresenter.reloadTaskQueue()
            recorderPresenter.taskQueue}

        val subject = (recorderPresenter.taskQueue?.let { task ->
            if (!task.isValid) reloadFn() else task
        } ?: reloadFn())?.subject?.let { if (it.isValid) it else null }
                ?: recorderPresenter.selectedSubject?.let { if (it.isValid) it else null }
        // A subject that is not Parcelable is sent as null.
        intent.putExtra("Subject", subject as? Parcelable)
        intent.putExtra("SubjectListEnabled", recorderPresenter.isSubjectListEnabled)
        sendLocal(intent)
    }

    /**
     * LocalBroadcastManager delivers only to receivers inside this app process.
     */
    private fun sendLocal(intent: Intent) =
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

    override fun onBind(intent: Intent?): IBinder? = binder

    /**
     * Injection must come first, because everything after it uses the injected presenter and main
     * thread. The service goes to the foreground before the presenter is attached and loaded.
     */
    override fun onCreate() {
        component.inject(this)
        super.onCreate()
        startForegroundNotification()
        recorderPresenter.attachView(this)
        recorderPresenter.startRealmIfClosed()
        recorderPresenter.loadUser()
        taskQueueBuilder.setMainThread(mainThread)
        phoneStateWatcher.register(this)
    }

    /**
     * Recordings, temp files and the master file all live under this one directory.
     */
    override fun getFileDir(): String = FileDirectories.recordingsDir(applicationContext)

    override fun getLayerPath(): String = taskQueueBuilder.layerPath()

    override fun isRecording(): Boolean = taskQueueBuilder.isRecordingActive

    /**
     * Lets a client in the same process call public methods such as startTimelineTicker directly.
     */
    inner class RecorderBinder : Binder() {
        fun getService() : RecorderService = this@RecorderService
    }

    companion object {
        /**
         * The action of every broadcast this service sends. Receivers tell the messages apart by
         * "BroadcastReceiverType".
         */
        val TAG: String = RecorderService::class.java.name
    }

    /**
     * Reported as TaskFinished with the invalid-token flag, so receivers can tell it apart from a
     * normal finish.
     */
    override fun onInvalidToken() {
        sendLocal(Intent(TAG).apply {
            putExtra("BroadcastReceiverType", "TaskFinished")
            putExtra("OnInvalidToken", true)
        })
    }

    /**
     * The active take is stopped before TaskFinished is broadcast.
     */
    override fun finishRecorder() {
        stopRecording()
        sendLocal(Intent(TAG).apply {
            putExtra("BroadcastReceiverType", "TaskFinished")
            })
    }

    /**
     * Also reports whether the change came from a phone call in the background, and consumes that
     * flag.
     */
    override fun notifyAudioRecordingStateChanged(audioRecordingState: AudioRecordingState) {
        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "NotifyRecordingStateChanged")
        intent.putExtra("RecordingState", audioRecordingState.value)
        intent.putExtra("Recording", isRecording())
        intent.putExtra("StateChangedBackground", consumeStateChangedByPhoneCall())
        intent.putExtra("LayersCount", recorderPresenter.taskQueue?.layers?.size ?: 0)
        sendLocal(intent)
    }

    override fun notifyException(e: Exception) {
        LoggerDelegate.emitter?.invoke(e)
    }

    /**
     * Resets without keeping the task, then starts a fresh queue right away.
     */
    override fun notifyTaskQueueStartingUpload() {
        sendLocal(Intent(TAG).apply { putExtra("BroadcastReceiverType", "OnUploadStarted") })
        resetQueue(false)
        createNewTaskQueue()
    }

    override fun notifyUpdateTimer(totalMilliseconds: Long) {
        sendLocal(Intent(TAG).apply {
            putExtra("BroadcastReceiverType", "NotifyUpdateTimer")
            putExtra("TotalMilliseconds", totalMilliseconds)
        })
    }

    /**
     * The taskQueueReset parameter shadows the field, which is not changed here. A reset clears
     * the timeline state. A reset or a reload refreshes the timeline, and only a reload restores
     * the cursor.
     */
    override fun onTaskQueueUpdated(
        taskQueue: TaskQueue,
        taskQueueReset: Boolean,
        reLoad: Boolean
    ) {
        // The timeline is keyed by the queue's uuid under filesDir.
        timelineView.init(applicationContext.filesDir, taskQueue.uuid)
        if (!timelineView.started) {
            checkTimelineStart(applicationContext, taskQueue.uuid)
        }

        if (taskQueueReset) timelineState = TimelineState.initial()
        if (taskQueueReset || reLoad) updateTimelineState(reLoad)

        val intent: Intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnTaskCreatedOrUpdated")
        intent.putExtra("TaskQueue", recorderPresenter.getUnmanagedTaskQueue(taskQueue))
        intent.putExtra("RecordingState", recorderPresenter.audioRecordingState.value)
        intent.putExtra("Recording", isRecording())
        intent.putExtra("StateChangedBackground", consumeStateChangedByPhoneCall())
        intent.putExtra("NotifyProcessingState", processing)
        intent.putExtra("LayersCount", recorderPresenter.taskQueue?.layers?.size ?: 0)
        intent.putExtra("TotalMilliseconds", recorderPresenter.totalDurationOfLoadedTaskQueue())
        // A positive seekProgress wins and is not cleared here, so it keeps applying until another
        // command replaces it.
        val progress = if (seekProgress > 0) seekProgress.toLong()
        else recorderPresenter.endPositionOfLastLayer()
        intent.putExtra("Progress", progress)
        sendLocal(intent)
    }

    override fun onTaskQueueNotDeleted() {
        sendLocal(Intent(TAG).apply { putExtra("BroadcastReceiverType", "OnTaskNotDeleted")})
    }

    /**
     * The queue is reset once, before the broadcast. With queueWasReset it is reset again and a
     * new queue is created. Otherwise the service stops.
     */
    override fun onTaskQueueDraftSaved(queueWasReset: Boolean) {
        resetQueue(false)
        sendLocal(
            Intent(TAG).also {
                intent ->
                intent.putExtra("BroadcastReceiverType", "OnTaskSavedDraft")
                intent.putExtra("OnTaskSavedDraftReset", queueWasReset) })
        if (queueWasReset) {
            resetQueue(false)
            createNewTaskQueue()
        } else stopSelf()
    }

    /**
     * The queue is reset even though the save failed, and the service keeps running.
     */
    override fun onTaskQueueDraftSaveError() {
        resetQueue(false)
        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnTaskSaveDraftError")
        sendLocal(intent)
    }

    /**
     * HasValidLayers is true when the queue has any layers or a subject.
     */
    override fun onLayerAdded() {
        val taskQueue = recorderPresenter.taskQueue
        val layers = taskQueue?.layers
        val hasValidLayers = !layers.isNullOrEmpty()
        val hasSubject = taskQueue?.subject != null
        sendLocal(
            Intent(TAG).apply {
                putExtra("BroadcastReceiverType", "OnLayerAdded")
                putExtra("HasValidLayers", hasValidLayers || hasSubject)
            })
    }

    /**
     * With resetQueue, the service continues on a new queue. Otherwise it stops itself after the
     * broadcast.
     */
    override fun onTaskQueueDeleted(resetQueue: Boolean, isEmpty: Boolean) {
        val intent: Intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnTaskDeleted")
        intent.putExtra("OnTaskDeletedReset", resetQueue)
        intent.putExtra("OnTaskDeletedTaskQueueEmpty", isEmpty)
        sendLocal(intent)
        if (resetQueue) {
            resetQueue(false)
            createNewTaskQueue()
        } else stopSelf()
    }

    /**
     * Reason 1000 marks a failure reported by the recorder itself. The timeline ticker is stopped
     * as well.
     */
    override fun onRecordingError() {
        stopRecordingTimeline()
        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnRecordingFailed")
        intent.putExtra("Reason", 1000)
        intent.putExtra("RecordingState", recorderPresenter.audioRecordingState.value)
        intent.putExtra("LayersCount", recorderPresenter.taskQueue?.layers?.size ?: 0)
        sendLocal(intent)
    }

    /**
     * Used for storage stops. It always broadcasts OnRecordingFailed with reason 1 and posts both
     * a notification and a stop notice.
     */
    override fun onRecordingStopped(audioRecordingState: AudioRecordingState) {
        stopRecordingTimeline()

        taskQueueReset = true
        setProcessingState(false)

        // The presenter is told the take finished only if the builder still reports it as active.
        if (taskQueueBuilder.isRecordingActive) recorderPresenter.audioRecordingFinished()

        val intent = Intent(TAG)
        intent.putExtra("BroadcastReceiverType", "OnRecordingFailed")
        intent.putExtra("Reason", 1)
        intent.putExtra("RecordingState", recorderPresenter.audioRecordingState.value)
        intent.putExtra("LayersCount", recorderPresenter.taskQueue?.layers?.size ?: 0)
        sendLocal(intent)

        // RECORDING_MODE selects the "stopped, no space" text. Any other state, such as IDLE_MODE,
        // PLAYBACK_MODE or SENDING_MODE, selects the "cannot initialize" text.
        NotificationHelper.showNotification(
            applicationContext,
            R.string.record_stopped,
            if (audioRecordingState == AudioRecordingState.RECORDING_MODE) R.string.record_stopped_no_space
            else R.string.record_cannot_initialize_no_space
        )
        RecordingStopNotifier.notifyStopped(this, StopReason.UNKNOWN)
    }

    override fun onLayerFinished(totalTime: Long, lastStopped: Long) {
        val taskQueue = recorderPresenter.taskQueue
        // Works on a snapshot list of the layers, which is empty when there is no queue.
        val layers = taskQueue?.layers?.toList().orEmpty()
        // Layers count as blank when none exists or every duration is -1. For example, durations
        // [-1, 3000] are not blank, but [-1, -1] are.
        val layersBlank = layers.isEmpty()
                || layers.filter { it.duration != -1L }.size == 0

        val hasValidLayers = !layersBlank || taskQueue?.subject != null

        sendLocal(Intent(TAG).apply {
            putExtra("BroadcastReceiverType", "OnLayerFinished")
            putExtra("TotalMilliseconds", totalTime)
            putExtra("Progress", lastStopped)
            putExtra("RecordingState", recorderPresenter.audioRecordingState.value)
            putExtra("HasValidLayers", hasValidLayers)
        })
    }

    /**
     * With notify, reason 12 is broadcast and the ticker stopped. In all cases the next playback
     * remixes.
     */
    override fun onRecordingFinished(notify: Boolean) {
        if (notify) broadcastRecordingFailed()
        taskQueueReset = true
        recorderPresenter.audioRecordingFinished()
    }

    /**
     * The mix failure is logged with its reason code, and the reason is passed on in OnMergeError.
     */
    override fun onRecordingMixError(reason: Int) {
        LoggerDelegate.emitter?.invoke(IllegalStateException("Audio mix failure, reason: $reason"))
        taskQueueReset = true
        setProcessingState(false)
        sendLocal(Intent(TAG).apply {
            putExtra("BroadcastReceiverType", "OnMergeError")
            putExtra("Reason", reason)
        })
    }

    /**
     * Clearing taskQueueReset lets the next startMergePlayback reuse this master file without
     * mixing again.
     */
    override fun onRecordingMixedToPlayback(uuid: String, absolutPath: String) {
        taskQueueReset = false
        setProcessingState(false)
        sendLocal(Intent(TAG).apply {
            putExtra("BroadcastReceiverType", "MergeToPlaybackCompleted")
            putExtra("uuid", uuid)
            putExtra("AbsoluteAudioPath", absolutPath)
        })
    }

    /**
     * Hands the mixed task to RecorderUploadService by uuid under the "AddUpload" action, started
     * as a foreground service.
     */
    override fun onRecordingMixedToUpload(uuid: String) {
        sendLocal(Intent(TAG).apply { putExtra("BroadcastReceiverType", "MergeToUploadCompleted") })
        Intent(applicationContext, RecorderUploadService::class.java).apply {
            action = "AddUpload"
            putExtra("uuid", uuid)
            ContextCompat.startForegroundService(applicationContext, this)
        }
    }

    override fun opusComplexity(): OpusComplexity = FeatureFlags.getOpusComplexity()

    /**
     * A missing file surfaces as FileNotFoundException from the content resolver.
     */
    @Throws(FileNotFoundException::class)
    override fun openInputStream(uri: Uri): InputStream? = contentResolver.openInputStream(uri)

    /**
     * The builder is released before the presenter is destroyed.
     */
    override fun onDestroy() {
        taskQueueBuilder.release()
        recorderPresenter.destroy()
        super.onDestroy()
    }

    /**
     * Dispatches the command given by the intent's action. The service is never restarted by the system.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent returns at once.
        intent ?: return Service.START_NOT_STICKY
        when (intent.action) {
            "SaveDraft" -> saveDraft(intent)
            "StopService" -> stopService()
            "StartEditing" -> startEditing(intent)
            "StartMergeUpload" -> startMergeUpload()
            "RefreshTaskQueue" -> broadcastTaskLoaded()
            "SetupIfNeeded" -> setupRecorder()
            "RemoveTaskAttachment" -> {
                // Negative ids, including the -1 default, are ignored.
                intent.getIntExtra("TaskAttachmentId", -1).let {
                    if (it>=0) {
                        val file = File(FileDirectories.recordingsDir(applicationContext))
                        recorderPresenter.removeTaskAttachment(it, file)
                    }
                }
            }
            "HandleBackButtonPress" -> updateTaskAction(intent)
            "UpdatePriority" -> recorderPresenter.updatePriority(intent.getIntExtra("Priority", 0))
            "SeekBarLastProgress" -> seekProgress = intent.getIntExtra("Progress", 0)
            "LoadGroup" -> broadcastGroupLoaded()
            "FinishRecordingLayer" -> stopRecording()
            "LoadSubject" -> broadcastSubjectLoaded()
            "UpdateDocumentType" -> recorderPresenter.updateDocumentType(intent.getIntExtra("DocumentTypeId", 0))
            "DeleteTask" -> deleteTask(intent)
            "PHONE_STOPPED_RINGING" -> resumeAfterPhoneCall()
            "InsertTaskAttachment" -> {
                // A missing "TaskAttachmentUri" returns at once without inserting anything.
                intent.getParcelableExtra<Uri>("TaskAttachmentUri")?.apply {
                    val file = File(FileDirectories.recordingsDir(applicationContext))
                    val fileName = FileDirectories.getFileName(contentResolver, this)
                    recorderPresenter.insertTaskAttachment(this, file, fileName,
                            intent.getBooleanExtra("TaskAttachmentInclude", false))
                } ?: return Service.START_NOT_STICKY
            }
            "ResetInvalidRecorderState" -> recorderPresenter.resetInvalidRecorderState()
            "StartRecording" -> startRecording(intent)
            "SyncShared" -> broadcastProcessingState()
            "LoadPriority" -> broadcastPriorityLoaded()
            "PHONE_STARTED_RINGING" -> handlePhoneRinging()
            "UpdateGroup" -> recorderPresenter.updateGroup(intent.getIntExtra("GroupId", 0))
            "LoadDocumentType" -> broadcastDocumentTypeLoaded()
            "UpdateNote" -> recorderPresenter.updateNote(intent.getStringExtra("Note") ?: "")
            "UpdateSubject" -> updateSubject(intent)
            "StartMergePlayback" -> startMergePlayback()
            "CreateTaskQueue" -> createNewTaskQueue()
            "LoadTaskQueue" -> handleLoadTaskQueue(intent)
        }
        // Actions not listed above are ignored.
        return Service.START_NOT_STICKY
    }
}
