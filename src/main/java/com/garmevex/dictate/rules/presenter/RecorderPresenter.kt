package com.garmevex.dictate.rules.presenter

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.garmevex.dictate.rules.domain.interactor.mixer.MixEncoder
import com.garmevex.dictate.rules.domain.interactor.mixer.RecordingMixerInteractor
import com.garmevex.dictate.rules.domain.interactor.mixer.builder.RecordingMixerInteractorBuilder
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.model.DocumentType
import com.garmevex.dictate.rules.domain.model.Group
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.RecorderRepository
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.helper.AudioRecordingState
import com.garmevex.dictate.rules.helper.RECORDING_SAMPLE_RATE
import com.garmevex.dictate.rules.helper.nameOfLayerFile
import com.garmevex.dictate.rules.helper.nameOfMasterFile
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.common.AvailableStorage
import io.realm.Realm
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Date
import javax.inject.Inject

/**
 * The recorder's rules: the dictation being recorded (a TaskQueue in the local database), its
 * layers and timer, its mix for listening or sending, draft and delete, and what the user sets on
 * it. RecorderService is its view.
 */
class RecorderPresenter @Inject constructor(
    private val recorderRepository: RecorderRepository,
    private val mixerBuilder: RecordingMixerInteractorBuilder
) {

    interface TaskQueueView {
        fun getFileDir(): String
        fun getLayerPath(): String
        fun isRecording(): Boolean
        fun opusComplexity(): OpusComplexity
        @Throws(FileNotFoundException::class)
        fun openInputStream(uri: Uri): InputStream?
        fun onInvalidToken()
        fun finishRecorder()
        fun notifyAudioRecordingStateChanged(audioRecordingState: AudioRecordingState)
        fun notifyException(e: Exception)
        fun notifyTaskQueueStartingUpload()
        fun notifyUpdateTimer(totalMilliseconds: Long)
        fun onTaskQueueUpdated(taskQueue: TaskQueue, taskQueueReset: Boolean, reLoad: Boolean)
        fun onTaskQueueNotDeleted()
        fun onTaskQueueDraftSaved(queueWasReset: Boolean)
        fun onTaskQueueDraftSaveError()
        fun onTaskQueueDeleted(resetQueue: Boolean, isEmpty: Boolean)
        fun onLayerAdded()
        fun onRecordingError()
        fun onRecordingStopped(audioRecordingState: AudioRecordingState)
        fun onLayerFinished(totalTime: Long, lastStopped: Long)
        fun onRecordingFinished(notify: Boolean)
        fun onRecordingMixError(reason: Int)
        fun onRecordingMixedToPlayback(uuid: String, absolutPath: String)
        fun onRecordingMixedToUpload(uuid: String)
    }

    private var view: TaskQueueView? = null
    private var realm: Realm? = null
    private val handler = Handler(Looper.getMainLooper())

    var user: User? = null
        private set
    var taskQueue: TaskQueue? = null
    var audioRecordingState: AudioRecordingState = AudioRecordingState.IDLE_MODE
    var selectedSubject: Subject? = null
        private set
    var selectedGroup: Group? = null
        private set
    var selectedDocumentType: DocumentType? = null
        private set
    /** When the dictation was opened; the builder names the takes of this session by it. */
    var date: Date? = null
        private set
    /** Where in the dictation (ms) the running take started. */
    var stopwatchCount: Long = 0
        private set

    /** The dictation reloadTaskQueue finds again after a reset that kept it. */
    private var keptUuid: String? = null
    private var sampleRate = RECORDING_SAMPLE_RATE
    private var takeStartedAt = 0L
    private var takeState: AudioRecordingState? = null
    private var totalBeforeTake = 0L

    private val timerTick = object : Runnable {
        override fun run() {
            view?.notifyUpdateTimer(totalWithRunningTake())
            handler.postDelayed(this, 100)
        }
    }

    val uuid: String
        get() = taskQueue?.uuid ?: ""

    /** No take running and no layer with a known duration. */
    val isTaskQueueEmpty: Boolean
        get() = takeState == null && (taskQueue?.layers?.none { it.duration != -1L } ?: true)

    val isSubjectSetTaskQueue: Boolean
        get() = taskQueue?.subject != null

    /** Only a dictation not handed to the upload yet (new or a draft) is saved as a draft. */
    val isTaskQueueSavable: Boolean
        get() = taskQueue?.let {
            it.isValid && (it.uploadStatus == UploadStatus.NOT_READY.value || it.uploadStatus == UploadStatus.DRAFT.value)
        } ?: false

    /** The subject is picked from a list in medical mode. */
    val isSubjectListEnabled: Boolean
        get() = user?.userSettings?.isMedicalMode ?: true

    fun attachView(view: TaskQueueView) {
        this.view = view
    }

    fun startRealmIfClosed() {
        if (realm == null) realm = Realm.getDefaultInstance()
    }

    private fun realm(): Realm {
        startRealmIfClosed()
        return realm!!
    }

    fun loadUser() {
        user = realm().loadValidUser()
    }

    fun destroy() {
        handler.removeCallbacks(timerTick)
        view = null
        realm?.close()
        realm = null
    }

    fun createTaskQueue() {
        val taskQueue = recorderRepository.createTaskQueue(realm(), user)
        this.taskQueue = taskQueue
        date = Date()
        audioRecordingState = AudioRecordingState.IDLE_MODE
        view?.onTaskQueueUpdated(taskQueue, true, false)
    }

    /** Opens the stored dictation with that uuid; when there is none a new one is created. */
    fun loadTaskQueue(uuid: String, restoring: Boolean) {
        val taskQueue = recorderRepository.loadTaskQueue(realm(), uuid) ?: run {
            createTaskQueue()
            return
        }
        this.taskQueue = taskQueue
        date = Date()
        audioRecordingState = if (taskQueue.layers.isEmpty()) AudioRecordingState.IDLE_MODE else AudioRecordingState.STOPPED_MODE
        view?.onTaskQueueUpdated(taskQueue, true, restoring)
    }

    fun reloadTaskQueue() {
        val uuid = taskQueue?.uuid ?: keptUuid ?: return
        taskQueue = recorderRepository.loadTaskQueue(realm(), uuid)
    }

    /** Shows the open dictation again, or opens a new one. */
    fun setupIfNeeded() {
        if (taskQueue == null) reloadTaskQueue()
        val taskQueue = taskQueue ?: run {
            createTaskQueue()
            return
        }
        view?.onTaskQueueUpdated(taskQueue, false, true)
    }

    /** Lets go of the dictation; keepTask keeps it for reloadTaskQueue. */
    fun reset(keepTask: Boolean) {
        handler.removeCallbacks(timerTick)
        keptUuid = if (keepTask) taskQueue?.uuid else null
        taskQueue = null
        takeState = null
        selectedSubject = null
        selectedGroup = null
        selectedDocumentType = null
    }

    /** A state left at recording while nothing records falls back to stopped (or idle). */
    fun resetInvalidRecorderState() {
        val view = view ?: return
        val recordingStates = listOf(AudioRecordingState.RECORDING_MODE, AudioRecordingState.INSERT_MODE, AudioRecordingState.OVERWRITE_MODE)
        if (audioRecordingState in recordingStates && !view.isRecording()) {
            audioRecordingState = if (taskQueue?.layers.isNullOrEmpty()) AudioRecordingState.IDLE_MODE else AudioRecordingState.STOPPED_MODE
            view.notifyAudioRecordingStateChanged(audioRecordingState)
        }
    }

    fun getUnmanagedTaskQueue(taskQueue: TaskQueue?): TaskQueue? =
        taskQueue?.takeIf { it.isValid }?.let { realm().copyFromRealm(it) }

    /**
     * The dictation's length in ms from its layers in recording order: a take appended or inserted
     * adds its length, one overwritten from a position (the end at most) ends at least where it ends.
     */
    fun totalDurationOfLoadedTaskQueue(): Long =
        (taskQueue?.layers ?: emptyList<Layer>()).sortedBy { it.position }.filter { it.duration >= 0 }
            .fold(0L) { total, layer ->
                if (layer.type == AudioRecordingState.OVERWRITE_MODE.value) maxOf(total, minOf(layer.startTime, total) + layer.duration)
                else total + layer.duration
            }

    /** Where the last take ended (ms), 0 without one. */
    fun endPositionOfLastLayer(): Long =
        taskQueue?.layers?.filter { it.duration >= 0 }?.maxByOrNull { it.position }?.let { it.startTime + it.duration } ?: 0L

    fun layersCountTaskQueue(): Int = taskQueue?.layers?.size ?: 0

    /** Seconds of recording the free storage holds (16-bit mono at the recorder's rate). */
    fun availableRecordingSeconds(progress: Long, state: AudioRecordingState): Int =
        (AvailableStorage.freeBytes() / (sampleRate * 2L)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    fun updateSampleRate(rate: Int) {
        sampleRate = rate
    }

    /**
     * The take starts at progress (ms); the timer counts the dictation's length from there.
     * minDurationMilliseconds is the stretch the timeline shows.
     */
    fun startTimer(minDurationMilliseconds: Long, progress: Long, state: AudioRecordingState) {
        stopwatchCount = progress
        totalBeforeTake = totalDurationOfLoadedTaskQueue()
        takeStartedAt = SystemClock.elapsedRealtime()
        handler.removeCallbacks(timerTick)
        handler.post(timerTick)
    }

    fun audioRecordingStarted(count: Long, state: AudioRecordingState) {
        stopwatchCount = count
        takeState = state
        audioRecordingState = state
        view?.notifyAudioRecordingStateChanged(state)
    }

    /**
     * The running take becomes the next layer: its file is named after the dictation and its
     * place, its length read from the samples written.
     */
    fun audioRecordingFinished() {
        handler.removeCallbacks(timerTick)
        val state = takeState ?: return
        val taskQueue = taskQueue ?: return
        val view = view ?: return
        takeState = null
        val position = taskQueue.layers.size
        val recorded = File(view.getLayerPath())
        val layerFile = File(view.getFileDir(), nameOfLayerFile(taskQueue.uuid, position))
        if (recorded.exists() && recorded != layerFile) recorded.renameTo(layerFile)
        val duration = if (layerFile.exists()) (layerFile.length() - WAV_HEADER_BYTES).coerceAtLeast(0) / 2 * 1000 / sampleRate
        else -1L
        recorderRepository.addLayer(realm(), taskQueue, Layer(position, state.value, stopwatchCount, duration))
        audioRecordingState = AudioRecordingState.STOPPED_MODE
        view.onLayerAdded()
        view.onLayerFinished(totalDurationOfLoadedTaskQueue(), stopwatchCount + maxOf(duration, 0))
        view.notifyAudioRecordingStateChanged(audioRecordingState)
    }

    private fun totalWithRunningTake(): Long {
        val elapsed = SystemClock.elapsedRealtime() - takeStartedAt
        return if (takeState == AudioRecordingState.OVERWRITE_MODE) maxOf(totalBeforeTake, stopwatchCount + elapsed)
        else totalBeforeTake + elapsed
    }

    /** Mixes the layers into the master file for listening. */
    fun mixAudioToPlayback() {
        val uuid = uuid
        val fileDir = view?.getFileDir() ?: return
        mix(uuid, fileDir, FeatureFlags.mixEncoder(), false) {
            view?.onRecordingMixedToPlayback(uuid, File(fileDir, nameOfMasterFile(uuid)).absolutePath)
        }
    }

    /**
     * Hands the dictation to the upload: it is marked ready, the recorder moves on to a new one,
     * and its mix is made in the encoding given. An empty one stays, with a mix error.
     */
    fun prepareToUpload(encoding: MixEncoder) {
        val taskQueue = taskQueue ?: throw IllegalStateException("No dictation to send")
        val fileDir = view?.getFileDir() ?: return
        if (isTaskQueueEmpty) {
            view?.onRecordingMixError(RecordingMixerInteractor.NOTHING_RECORDED)
            return
        }
        val uuid = taskQueue.uuid
        recorderRepository.update(realm()) {
            taskQueue.uploadStatus = UploadStatus.READY_TO_UPLOAD.value
            realm().where(Task::class.java).equalTo("uuid", uuid).findAll().forEach { it.uploadStatus = UploadStatus.READY_TO_UPLOAD.value }
        }
        val view = view ?: return
        view.notifyTaskQueueStartingUpload()
        mix(uuid, fileDir, encoding, true) { view.onRecordingMixedToUpload(uuid) }
    }

    private fun mix(uuid: String, fileDir: String, encoder: MixEncoder, readyToUpload: Boolean, mixed: () -> Unit) =
        mixerBuilder.mix(uuid, fileDir, encoder, readyToUpload, { view?.onRecordingMixError(it) }, { view?.notifyException(it) }, mixed)

    /** An empty dictation is not deleted here when there is none; the view is told. */
    fun deleteTaskQueue(reset: Boolean) {
        val view = view ?: return
        val taskQueue = taskQueue ?: run {
            view.onTaskQueueNotDeleted()
            return
        }
        val isEmpty = isTaskQueueEmpty
        recorderRepository.deleteTaskQueue(realm(), taskQueue.uuid, view.getFileDir())
        this.taskQueue = null
        view.onTaskQueueDeleted(reset, isEmpty)
    }

    /** Keeps the dictation as a draft; notify is false for a save the user did not ask for. */
    fun saveAsDraftTaskQueue(notify: Boolean, reset: Boolean) {
        val view = view ?: return
        val taskQueue = taskQueue ?: run {
            view.onTaskQueueDraftSaveError()
            return
        }
        try {
            recorderRepository.saveDraft(realm(), taskQueue, totalDurationOfLoadedTaskQueue())
        } catch (e: Exception) {
            view.notifyException(e)
            view.onTaskQueueDraftSaveError()
            return
        }
        view.onTaskQueueDraftSaved(reset)
    }

    fun updateSubject(subject: Subject) {
        selectedSubject = subject
        val taskQueue = taskQueue ?: return
        recorderRepository.update(realm()) { taskQueue.subject = subject }
    }

    fun updatePriority(priority: Int) {
        val taskQueue = taskQueue ?: return
        recorderRepository.update(realm()) { taskQueue.priority = priority }
    }

    /** The group with that id among the user's and the stored ones. */
    fun updateGroup(groupId: Int) {
        val group = realm().where(Group::class.java).equalTo("id", groupId).findFirst()
            ?: user?.group?.takeIf { it.id == groupId } ?: return
        selectedGroup = group
        val taskQueue = taskQueue ?: return
        recorderRepository.update(realm()) { taskQueue.group = group }
    }

    fun updateDocumentType(documentTypeId: Int) {
        val documentType = realm().where(DocumentType::class.java).equalTo("id", documentTypeId).findFirst()
            ?: user?.documentType?.takeIf { it.id == documentTypeId } ?: return
        selectedDocumentType = documentType
        val taskQueue = taskQueue ?: return
        recorderRepository.update(realm()) { taskQueue.documentType = documentType }
    }

    fun updateNote(note: String) {
        val taskQueue = taskQueue ?: return
        recorderRepository.update(realm()) { taskQueue.note = note }
    }

    /** Copies the file the uri names into dir and lists it on the dictation. */
    fun insertTaskAttachment(uri: Uri, dir: File, fileName: String, include: Boolean) {
        val view = view ?: return
        val taskQueue = taskQueue ?: return
        try {
            val input = view.openInputStream(uri) ?: return
            recorderRepository.insertTaskAttachment(realm(), taskQueue, input, dir, fileName, include)
        } catch (e: Exception) {
            view.notifyException(e)
            return
        }
        view.onTaskQueueUpdated(taskQueue, false, false)
    }

    fun removeTaskAttachment(id: Int, dir: File) {
        val taskQueue = taskQueue ?: return
        recorderRepository.removeTaskAttachment(realm(), taskQueue, id, dir)
        view?.onTaskQueueUpdated(taskQueue, false, false)
    }

    companion object {
        private const val WAV_HEADER_BYTES = 44L
        /** A mix of this dictation is running already. */
        const val MIX_RUNNING = 2
    }
}
