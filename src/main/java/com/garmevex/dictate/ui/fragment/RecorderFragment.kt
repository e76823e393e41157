/*
 * Drives the recorder screen through RecorderService. Commands go out as intents whose action is a
 * command name, started as a foreground service by send and start. Results come back as local
 * broadcasts on RecorderService.TAG; their BroadcastReceiverType chooses how onServiceBroadcast
 * updates the fields, the settings rows, the status text and the timeline, and updateControls then
 * sets the buttons. The bound service object is used for its listener and its timeline calls. The
 * receiver and the binding are set up in onViewCreated and released in onDestroyView.
 */
package com.garmevex.dictate.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.navigation.RecorderDialogNavigator
import com.garmevex.dictate.navigation.RecorderRouter
import com.garmevex.dictate.rules.domain.model.DocumentType
import com.garmevex.dictate.rules.domain.model.Group
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.helper.AudioRecordingState
import com.garmevex.dictate.service.audio.PlaybackService
import com.garmevex.dictate.service.taskQueueBuilder.RecorderListener
import com.garmevex.dictate.service.taskQueueBuilder.RecorderService
import com.garmevex.dictate.task.adapter.RecorderSettingsAdapter
import com.garmevex.dictate.ui.dialog.RecorderTaskAttachmentDialog
import com.garmevex.dictate.util.TimeFormatter
import io.tpro.timelineview.Bar
import io.tpro.timelineview.TimelineBarsView
import io.tpro.timelineview.TimelineMode
import io.tpro.timelineview.TimelineState
import io.tpro.timelineview.TimelineView
import io.tpro.timelineview.barMapper

/**
 * The recorder screen: it binds RecorderService, sends it the user's commands and shows what it
 * broadcasts (the dictation and its settings, the timer, the timeline, why a take stopped).
 */
class RecorderFragment : BaseDictateFragment(), RecorderContract, RecorderListener {

    /** The dictation shown; null until the service has opened one. */
    var uuid: String? = null
        /**
         * Only showTaskQueue sets it, from the loaded TaskQueue. While it is null, openSubject and
         * the attachment picker pass an empty string.
         */
        private set

    /**
     * On a tablet the router attaches to the parent NavHostFragment instead of this fragment.
     * parentFragment!! holds there, because isTabletHost is true only when that parent exists.
     * Being lazy, parentFragment is read on first use, not at construction.
     */
    val recorderRouter: RecorderRouter by lazy {
        RecorderDialogNavigator().apply { attachFragment(if (isTabletHost()) parentFragment!! else this@RecorderFragment) }
    }

    /**
     * Null until onServiceConnected and again after a disconnect. Calls on it use ?., so they are
     * skipped while it is null; send does not need it.
     */
    private var service: RecorderService? = null
    private var taskQueue: TaskQueue? = null
    /**
     * Taken from the RecordingState extra of the broadcasts. Any state other than IDLE_MODE makes
     * the next record append, and it enables the insert and overwrite buttons.
     */
    private var recordingState = AudioRecordingState.IDLE_MODE
    /**
     * True while a take runs. It drives updateControls and keeps timelineRedraw looping.
     */
    private var recording = false
    /**
     * The dictation's length in ms, as last broadcast. record uses it as the place to append.
     */
    private var totalMilliseconds = 0L
    private var subject: Subject? = null
    private var group: Group? = null
    private var documentType: DocumentType? = null
    private var priority = 0
    /**
     * Set by the first finish call, so the back stack is popped only once.
     */
    private var closing = false
    /**
     * The start or edit intent held back while the record permission is asked for.
     */
    private var pendingStart: Intent? = null
    /** Where the last take was asked to start (ms). */
    private var takeProgress = 0L
    private val timelineView = TimelineView()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * While recording, it redraws every 100 ms with the cursor after the last sample. Otherwise it
     * draws once at the seek bar's tick and does not post itself again. For example, a seek bar at
     * 2350 ms puts the cursor at tick 23.
     */
    private val timelineRedraw = object : Runnable {
        override fun run() {
            drawTimeline(if (recording) timelineView.samples().size else tickOf(seekBar().progress.toLong()))
            if (recording) handler.postDelayed(this, 100)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The as? cast leaves service null for any other binder. The listener is set before
            // the flush, so any listener callback the flush makes reaches this fragment.
            service = (binder as? RecorderService.RecorderBinder)?.getService()?.also {
                it.listener = this@RecorderFragment
                it.flushPendingTimelineActions()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onServiceBroadcast(intent)
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_recorder

    /**
     * True only when the parent is the NavHostFragment with id navHostRecorder. The recorder then
     * stays after saving or deleting, and the reset flags sent to the service are true.
     */
    private fun isTabletHost(): Boolean = (parentFragment as? NavHostFragment)?.id == R.id.navHostRecorder

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // The receiver is registered before the commands below are sent, so their answering
        // broadcasts find it.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(RecorderService.TAG))
        context.bindService(Intent(context, RecorderService::class.java), connection, Context.BIND_AUTO_CREATE)

        view.findViewById<RecyclerView>(R.id.recorderSettingsRecyclerView).layoutManager = LinearLayoutManager(context)
        view.findViewById<Button>(R.id.recorderRecordButton).setOnClickListener { record() }
        view.findViewById<Button>(R.id.recorderStopButton).setOnClickListener { send("FinishRecordingLayer") }
        view.findViewById<Button>(R.id.recorderInsertButton).setOnClickListener { edit(AudioRecordingState.INSERT_MODE) }
        view.findViewById<Button>(R.id.recorderOverwriteButton).setOnClickListener { edit(AudioRecordingState.OVERWRITE_MODE) }
        view.findViewById<Button>(R.id.recorderListenButton).setOnClickListener { send("StartMergePlayback") }
        view.findViewById<Button>(R.id.recorderSendButton).setOnClickListener { send("StartMergeUpload") }
        view.findViewById<Button>(R.id.recorderSaveDraftButton).setOnClickListener {
            send("SaveDraft") { putExtra("Notify", true); putExtra("ResetAfterSaveDraft", isTabletHost()) }
        }
        view.findViewById<Button>(R.id.recorderDeleteButton).setOnClickListener { askDelete() }
        // Drags by the user update the timer and the timeline here only. The service hears just
        // the final position, once, when the finger is lifted. For example, progress 65400 shows
        // 65 s.
        seekBar().setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    timerText().text = TimeFormatter.formatShort(progress / 1000L)
                    drawTimeline(tickOf(progress.toLong()))
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                send("SeekBarLastProgress") { putExtra("Progress", seekBar.progress) }
            }
        })

        // With a uuid argument the service restores that dictation; otherwise it is asked to set
        // one up.
        val uuid = arguments?.getString("uuid")
        if (uuid != null) {
            send("LoadTaskQueue") { putExtra("uuid", uuid); putExtra("Restoring", true) }
        } else {
            send("SetupIfNeeded")
        }
        // Each setting arrives later as its own On…Loaded broadcast.
        listOf("LoadSubject", "LoadPriority", "LoadGroup", "LoadDocumentType", "SyncShared").forEach { send(it) }
        // The subject picker opens at once; uuid may still be null here, so the picker gets an
        // empty string.
        if (arguments?.getBoolean("restoringFromStartup") == true) openSubject()
        updateControls()
    }

    /**
     * Redraws stop first, because they call requireView. The service's listener is cleared before
     * unbinding, so the service has no listener left on this destroyed view.
     */
    override fun onDestroyView() {
        handler.removeCallbacks(timelineRedraw)
        service?.listener = null
        requireContext().unbindService(connection)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onDestroyView()
    }

    /**
     * Nothing is sent once the fragment has no context. The extras block runs on the intent after
     * its action is set.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        val context = context ?: return
        val intent = Intent(context, RecorderService::class.java).setAction(action).apply(extras)
        ContextCompat.startForegroundService(context, intent)
    }

    private fun hasRecordPermission(): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** A new take: at the start of a new dictation, else appended at its end. */
    private fun record() {
        // A new take always starts at the current total length. ForceAppend is true whenever the
        // state is not IDLE_MODE.
        val intent = Intent(requireContext(), RecorderService::class.java).setAction("StartRecording").apply {
            putExtra("MinScreenWidth", resources.displayMetrics.widthPixels)
            putExtra("Progress", totalMilliseconds)
            putExtra("ForceAppend", recordingState != AudioRecordingState.IDLE_MODE)
        }
        // Kept so startTimeline can place the timeline's first tick when OnRecordingStated
        // arrives.
        takeProgress = totalMilliseconds
        start(intent)
    }

    /** A take inserted at, or overwriting from, the position on the seek bar. */
    private fun edit(state: AudioRecordingState) {
        val intent = Intent(requireContext(), RecorderService::class.java).setAction("StartEditing").apply {
            putExtra("MinScreenWidth", resources.displayMetrics.widthPixels)
            // Unlike record, the take starts at the seek bar's position; EditType carries the
            // chosen mode's value.
            putExtra("Progress", seekBar().progress.toLong())
            putExtra("EditType", state.value)
        }
        takeProgress = seekBar().progress.toLong()
        start(intent)
    }

    /**
     * Without the record permission the intent waits in pendingStart. Both permissions are
     * requested under code. A second start before the answer replaces the waiting intent.
     */
    private fun start(intent: Intent) {
        if (hasRecordPermission()) {
            ContextCompat.startForegroundService(requireContext(), intent)
            return
        }
        pendingStart = intent
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE), code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // pendingStart is cleared before the take starts, so a repeated result cannot start it
        // twice. Only RECORD_AUDIO decides: a refused READ_PHONE_STATE still lets the take start.
        if (requestCode != code) return
        val intent = pendingStart ?: return
        pendingStart = null
        if (hasRecordPermission()) {
            ContextCompat.startForegroundService(requireContext(), intent)
            return
        }
        // When no rationale is to be shown after a refusal, the permissions dialog offers the
        // settings. If the dialog answers false, the app's system settings page opens.
        val showOpenSettings = !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        recorderRouter.openPermissionsDefault(showOpenSettings, viewLifecycleOwner, Observer { allowed ->
            if (!allowed) {
                startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", requireContext().packageName, null)))
            }
        })
    }

    private fun askDelete() {
        // Only a confirmed answer sends DeleteTask; on a tablet it also asks the service to reset
        // afterwards.
        recorderRouter.openDeleteRecording(getString(R.string.recorder_delete_title), getString(R.string.recorder_delete_description),
                viewLifecycleOwner, Observer { confirmed ->
            if (confirmed) send("DeleteTask") { putExtra("ResetAfterDelete", isTabletHost()) }
        })
    }

    override fun close() {
        // The service decides what the back press does. ForceDraft comes from the draftEnabled
        // argument and is false when it is missing.
        send("HandleBackButtonPress") {
            putExtra("ForceDraft", arguments?.getBoolean("draftEnabled") ?: false)
            putExtra("ResetAfterSaveDraft", isTabletHost())
        }
    }

    override fun onCompletion(done: () -> Unit) {
        // done runs right after the intent is started, not once the service has finished the take.
        send("FinishRecordingLayer")
        done()
    }

    /** Leaves the recorder (the tablet's recorder stays, on a new dictation). */
    private fun finish() {
        // The tablet's recorder never leaves, and a fragment no longer added does nothing.
        if (closing || isTabletHost() || !isAdded) return
        closing = true
        // A dialog still on top (the delete prompt fading out) goes first.
        findNavController().popBackStack(navigationId(), false)
        // The first pop keeps the recorder and removes only what lies above it. The result is
        // stored under resultKey, and the second pop removes the recorder.
        updateSavedStateHandle(resultKey(), true)
        findNavController().popBackStack()
    }

    private fun onServiceBroadcast(intent: Intent) {
        // Broadcasts that arrive without a view are dropped, because the handlers below use
        // requireView.
        if (view == null) return
        when (intent.getStringExtra("BroadcastReceiverType")) {
            "OnTaskCreatedOrUpdated", "OnTaskLoaded" -> {
                (intent.getParcelableExtra<TaskQueue>("TaskQueue"))?.let { showTaskQueue(it) }
                // A missing Recording extra keeps the current value. RecordingState is an index
                // into AudioRecordingState.values(), and a missing one leaves the state as it was.
                recording = intent.getBooleanExtra("Recording", recording)
                if (intent.hasExtra("RecordingState")) recordingState = AudioRecordingState.values()[intent.getIntExtra("RecordingState", 0)]
                if (intent.hasExtra("TotalMilliseconds")) showTotal(intent.getLongExtra("TotalMilliseconds", 0L))
                if (intent.hasExtra("Progress")) seekBar().progress = intent.getLongExtra("Progress", 0L).toInt()
                if (intent.getBooleanExtra("StateChangedBackground", false)) status(R.string.recorder_failed_phone_call)
            }
            "NotifyUpdateTimer" -> showTotal(intent.getLongExtra("TotalMilliseconds", 0L))
            "OnRecordingStated" -> {
                // The timeline starts from takeProgress, the place record or edit chose.
                recordingState = AudioRecordingState.values()[intent.getIntExtra("RecordingState", 0)]
                recording = true
                status(R.string.recorder_recording)
                startTimeline()
            }
            "NotifyRecordingStateChanged" -> {
                recordingState = AudioRecordingState.values()[intent.getIntExtra("RecordingState", 0)]
                recording = intent.getBooleanExtra("Recording", false)
                if (intent.getBooleanExtra("StateChangedBackground", false)) status(R.string.recorder_failed_phone_call)
            }
            "OnLayerFinished" -> {
                // The take is over: the service's timeline mode goes back to NONE, the new length
                // and position are shown, and the service is asked to set up again.
                recording = false
                service?.setTimelineMode(TimelineMode.NONE)
                showTotal(intent.getLongExtra("TotalMilliseconds", 0L))
                seekBar().progress = intent.getLongExtra("Progress", 0L).toInt()
                recordingState = AudioRecordingState.values()[intent.getIntExtra("RecordingState", 0)]
                status(null)
                send("SetupIfNeeded")
            }
            "OnRecordingFailed" -> {
                // Reasons 0, 1, 11 and 12 have their own messages. Any other value, including a
                // missing Reason (-1), shows the generic error.
                recording = false
                service?.setTimelineMode(TimelineMode.NONE)
                status(when (intent.getIntExtra("Reason", -1)) {
                    0 -> R.string.recorder_failed_cannot_start
                    1 -> R.string.recorder_failed_no_storage
                    11 -> R.string.recorder_failed_phone_call
                    12 -> R.string.recorder_failed_no_time
                    else -> R.string.recorder_failed_error
                })
            }
            "MergeToPlaybackCompleted" -> {
                // The merged file plays from 0 with taskId -1, and the uuid and path are taken
                // from this broadcast.
                val context = requireContext()
                ContextCompat.startForegroundService(context, Intent(context, PlaybackService::class.java).apply {
                    action = "StartPlayback"
                    putExtra("taskId", -1)
                    putExtra("uuid", intent.getStringExtra("uuid"))
                    putExtra("AbsoluteAudioPath", intent.getStringExtra("AbsoluteAudioPath"))
                    putExtra("Progress", 0)
                    putExtra("ForcePlayback", false)
                })
            }
            "OnMergeError", "OnStartMergeError" -> status(R.string.recorder_mix_error)
            "OnUploadStarted" -> status(R.string.recorder_sending)
            "MergeToUploadCompleted" -> finish()
            "OnTaskSavedDraft" -> {
                // When OnTaskSavedDraftReset is true the service has reset the dictation, so the
                // screen stays.
                status(R.string.recorder_draft_saved)
                if (!intent.getBooleanExtra("OnTaskSavedDraftReset", false)) finish()
            }
            "OnTaskSaveDraftError" -> status(R.string.recorder_save_draft_error)
            "OnTaskDeleted" -> if (!intent.getBooleanExtra("OnTaskDeletedReset", false)) finish()
            "OnTaskEmpty", "TaskFinished" -> finish()
            "NotifyDeleteTask" -> askDelete()
            "OnSubjectLoaded" -> {
                subject = intent.getParcelableExtra("Subject")
                showSettings()
            }
            "OnPriorityLoaded" -> {
                priority = intent.getIntExtra("Priority", 0)
                showSettings()
            }
            "OnGroupLoaded" -> {
                // A Group extra that is missing, or of another type, sets group to null.
                group = intent.getSerializableExtra("Group") as? Group
                showSettings()
            }
            "OnDocumentTypeLoaded" -> {
                // The document type answer replaces the group as well, so both rows come from the
                // same broadcast.
                group = intent.getSerializableExtra("Group") as? Group
                documentType = intent.getSerializableExtra("DocumentType") as? DocumentType
                showSettings()
            }
            "NotifyProcessingState" -> {
                val processing = intent.getBooleanExtra("NotifyProcessingState", false)
                // Listen and send stay disabled until a later broadcast reports false, because
                // updateControls does not touch these two buttons.
                listOf(R.id.recorderListenButton, R.id.recorderSendButton).forEach { requireView().findViewById<Button>(it).isEnabled = !processing }
            }
        }
        // Every broadcast, handled or not, ends by setting the buttons.
        updateControls()
    }

    private fun showTaskQueue(taskQueue: TaskQueue) {
        // A null subject, group or document type in the queue keeps the earlier value, but
        // priority is always replaced.
        this.taskQueue = taskQueue
        uuid = taskQueue.uuid
        // The timeline samples are loaded for this dictation's uuid from the app's files
        // directory.
        timelineView.init(requireContext().filesDir, taskQueue.uuid)
        taskQueue.subject?.let { subject = it }
        taskQueue.group?.let { group = it }
        taskQueue.documentType?.let { documentType = it }
        priority = taskQueue.priority
        showSettings()
        drawTimeline(tickOf(seekBar().progress.toLong()))
    }

    private fun showTotal(milliseconds: Long) {
        totalMilliseconds = milliseconds
        timerText().text = TimeFormatter.formatShort(milliseconds / 1000)
        // The seek bar runs in ms over the whole dictation. For example, 95000 ms sets max to
        // 95000 and the timer to 95 s.
        seekBar().max = milliseconds.toInt()
    }

    private fun status(text: Int?) {
        // A null text clears the status line.
        requireView().findViewById<TextView>(R.id.recorderStatusTextView).text = text?.let { getString(it) } ?: ""
    }

    private fun updateControls() {
        val view = view ?: return
        // Insert and overwrite need something to edit: at least one layer, or a state other than
        // IDLE_MODE. A new dictation with no layers in IDLE_MODE leaves only record enabled.
        val hasLayers = (taskQueue?.layers?.size ?: 0) > 0 || recordingState != AudioRecordingState.IDLE_MODE
        view.findViewById<Button>(R.id.recorderRecordButton).isEnabled = !recording
        view.findViewById<Button>(R.id.recorderStopButton).isEnabled = recording
        view.findViewById<Button>(R.id.recorderInsertButton).isEnabled = !recording && hasLayers
        view.findViewById<Button>(R.id.recorderOverwriteButton).isEnabled = !recording && hasLayers
        seekBar().isEnabled = !recording
    }

    /** The dictation's settings rows; each opens its picker. */
    private fun showSettings() {
        // A new adapter is built on each call. The row order here is the one openSetting matches
        // by position: subject, priority, group, document type, note, attachments.
        val view = view ?: return
        val notSet = getString(R.string.recorder_not_set)
        val keys = listOf(R.string.recorder_subject, R.string.recorder_priority, R.string.recorder_group,
                R.string.recorder_document_type, R.string.recorder_note, R.string.recorder_attachments).map { getString(it) }
        // The subject joins its non-empty name parts with spaces. Priority is 1-based into the
        // priorities array, so priority 2 shows entry 1, and 0 or an out-of-range value shows
        // notSet.
        val values = listOf(
            subject?.let { listOfNotNull(it.name, it.middleName, it.lastName).filter { part -> part.isNotEmpty() }.joinToString(" ") } ?: notSet,
            resources.getStringArray(R.array.priorities).getOrNull(priority - 1) ?: notSet,
            group?.name ?: notSet,
            documentType?.title ?: notSet,
            taskQueue?.note?.takeIf { it.isNotEmpty() } ?: notSet,
            (taskQueue?.attachments?.size ?: 0).toString()
        )
        view.findViewById<RecyclerView>(R.id.recorderSettingsRecyclerView).adapter =
            RecorderSettingsAdapter(keys, keys.map { null }, values, View.OnClickListener { row -> openSetting(row.tag as Int) })
    }

    private fun openSetting(position: Int) {
        val owner = viewLifecycleOwner
        // Each picker's answer sends an update and then a load or refresh. The service then
        // broadcasts the new value, and showSettings redraws the row. When no group or document
        // type is set, -1 is passed.
        when (position) {
            0 -> openSubject()
            1 -> recorderRouter.openPriority(0, 0, priority, owner, Observer { send("UpdatePriority") { putExtra("Priority", it) }; send("LoadPriority") })
            2 -> recorderRouter.openGroup(0, 0, group?.id ?: -1, true, owner, Observer {
                send("UpdateGroup") { putExtra("GroupId", it) }
                send("LoadGroup")
            })
            3 -> recorderRouter.openDocumentType(0, 0, group?.id ?: -1, documentType?.id ?: -1, true, owner, Observer {
                send("UpdateDocumentType") { putExtra("DocumentTypeId", it) }
                send("LoadDocumentType")
            })
            4 -> dialogHelper.openNoteEditor(true, taskQueue?.note ?: "", owner, Observer {
                send("UpdateNote") { putExtra("Note", it) }
                send("RefreshTaskQueue")
            })
            // A camera photo is inserted straight away; a file picked in the file manager comes
            // back through onActivityResult under code.
            5 -> recorderRouter.openTaskAttachment(0, 0, uuid ?: "", owner, Observer { action ->
                when (action) {
                    RecorderTaskAttachmentDialog.AttachmentAction.OPEN_FILE_MANAGER -> recorderRouter.openFilePicker()
                    RecorderTaskAttachmentDialog.AttachmentAction.SHOW_CAMERA_PHOTO_ACTIVITY ->
                        recorderRouter.openCameraPhoto(owner, Observer { uri -> insertAttachment(uri) })
                }
            })
        }
    }

    private fun openSubject() {
        recorderRouter.openSubjectDialog(uuid ?: "", subject, arguments?.getBoolean("medicalMode") ?: true,
                arguments?.getBoolean("qrCodeEnabled") ?: false, viewLifecycleOwner, Observer {
            send("UpdateSubject") { putExtra("Subject", it) }
            send("LoadSubject")
        })
    }

    private fun insertAttachment(uri: Uri) {
        send("InsertTaskAttachment") {
            putExtra("TaskAttachmentUri", uri)
            // TaskAttachmentInclude is true for every attachment inserted from this screen.
            putExtra("TaskAttachmentInclude", true)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result under code that carries a uri inserts an attachment.
        if (requestCode == code && resultCode == Activity.RESULT_OK) data?.data?.let { insertAttachment(it) }
    }

    /** The service's timeline runs from the take's place: appended, inserted or overwritten. */
    private fun startTimeline() {
        // The overwrite ticker moves its tick before each bar, so it starts one before the take.
        val state = when (recordingState) {
            // For example, with takeProgress 2350 ms the insert timeline starts at tick 23 and the
            // overwrite timeline at 22; the append timeline starts at -1.
            AudioRecordingState.INSERT_MODE -> TimelineState(true, tickOf(takeProgress), TimelineMode.INSERT)
            AudioRecordingState.OVERWRITE_MODE -> TimelineState(true, tickOf(takeProgress) - 1, TimelineMode.OVERWRITE)
            else -> TimelineState(true, -1, TimelineMode.APPEND)
        }
        service?.startTimelineTicker(state)
        // Removing the pending redraw first keeps a single redraw loop when a take starts again.
        handler.removeCallbacks(timelineRedraw)
        handler.post(timelineRedraw)
    }

    /**
     * 100 ms per tick, truncated: 2399 ms gives tick 23.
     */
    private fun tickOf(milliseconds: Long): Int = (milliseconds / 100).toInt()

    private fun drawTimeline(cursor: Int) {
        val bars = timelineView.samples().map(barMapper())
        requireView().findViewById<TimelineBarsView>(R.id.recorderTimelineView).setBars(bars, cursor)
    }

    override fun restoreTimeline(bars: List<Bar>, isRecording: Boolean, tickCount: Int, tick: Int, mode: TimelineMode) {
        if (view == null) return
        // A negative tick puts the cursor after the last bar.
        requireView().findViewById<TimelineBarsView>(R.id.recorderTimelineView).setBars(bars, if (tick >= 0) tick else bars.size)
    }

    private fun seekBar(): SeekBar = requireView().findViewById(R.id.recorderPositionSeekBar)

    private fun timerText(): TextView = requireView().findViewById(R.id.recorderTimerTextView)

    companion object {
        // defaultRequestCode and resultKey both return this class name.
        private val TAG: String = RecorderFragment::class.java.name

        /** The tag under which a recorder shown as a child fragment is found. */
        val defaultRequestCode: String = TAG

        /** The request code of the file picker and of the recording permissions. */
        const val code = 4711

        // The destination that finish pops back to before it removes the recorder.
        fun navigationId(): Int = R.id.recorderFragment

        fun resultKey(): String = TAG
    }
}
