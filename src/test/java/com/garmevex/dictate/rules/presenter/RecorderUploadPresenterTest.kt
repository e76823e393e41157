/*
 * Runs the recording upload presenter against a local server started for each test. setUp points
 * the global serverAddress at that server and writes a one-second master WAV for the dictation. It
 * also stores a user with a token the server issued and a queue that is ready to upload. Each test
 * calls startUpload and compares the view's callbacks, logged in events with the last ErrorMessage
 * kept in error, against an exact order. It then checks the queue's upload status in Realm, the
 * tasks the server holds and the object in its storage.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.interactor.mixer.Wav
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.UploadRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.garmevex.dictate.rules.helper.nameOfMasterFile
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.S3Routes
import stubserver.StubServer
import stubserver.StubServer.Companion.objects
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecorderUploadPresenterTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val server = StubServer().start()
    /**
     * serverAddress is a shared top-level setting, so the value found at construction is kept and
     * tearDown puts it back for the next test.
     */
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var error: ErrorMessage? = null
    private val uuid = "dictation-1"
    private lateinit var directory: File
    private lateinit var master: File

    private val repository = UploadRepository(OkHttpClientManager())
    private val presenter = RecorderUploadPresenter(repository)

    private val view = object : RecorderUploadPresenter.RecordingUploadView {
        override fun checkVorbisEncoderEnabled() = true
        override fun checkOpusEncoderEnabled() = true
        override fun opusComplexity() = OpusComplexity.MEDIUM
        override fun getMasterFileDir(): String = directory.absolutePath
        override fun notifyTaskUploadErrorNotification(notificationId: Int, uuid: String) { events += "errorNotification" }
        override fun notifyTaskCreated(notificationId: Int) { events += "created" }
        override fun notifySuccessUploadNotification(notificationId: Int, taskId: Int) { events += "uploaded $taskId" }
        override fun notifyUploadProgress(uuid: String, progress: Int, size: Long, tasksUploadingId: Int) {}
        override fun notifyUploadSuccess(uuid: String) {}
        override fun notifyUploadsCompleted() { events += "completed" }
        override fun notifyTasksToDelete(taskIds: Array<Int>) { events += "delete ${taskIds.toList()}" }
        override fun notifyUploadTaskAttachments(tasksIdToUploadAttachments: Int) { events += "attachments $tasksIdToUploadAttachments" }
        override fun notifyTasksToBackup(taskIds: Array<Int>) { events += "backup ${taskIds.toList()}" }
        override fun notifyInternetConnection(online: Boolean) {}
        override fun notifyUploadTranscodingChanged() {}
        override fun notifyInvalidToken(uuid: String) { events += "invalidToken" }
        override fun notifyTaskCreateError(uuid: String, errorMessage: ErrorMessage) {
            error = errorMessage
            events += "createError"
        }
        override fun notifyCredentialError(uuid: String, errorMessage: ErrorMessage) {
            error = errorMessage
            events += "credentialError"
        }
        override fun notifyMixError(errorCode: Int, uuid: String) { events += "mixError" }
        override fun notifyException(e: Exception) { events += "exception $e" }
        override fun notifyAttempt(uuid: String) { events += "attempt" }
    }

    @Before
    fun setUp() {
        serverAddress = server.address
        directory = folder.newFolder("recordings")
        // The file goes in the directory the view returns from getMasterFileDir, named by
        // nameOfMasterFile for this uuid. The tone written next has 16000 samples at 16000 Hz, and
        // sample i is 8000 * sin(2π * 440 * i / 16000), so sample 0 is 0 and one cycle spans about
        // 36.4 samples.
        master = File(directory, nameOfMasterFile(uuid))
        // One second of a 440 Hz tone, as the recorder mixes it.
        Wav.write(master, 16000, ShortArray(16000) { (8000 * Math.sin(it * 2 * Math.PI * 440 / 16000)).toInt().toShort() })
        val ann = server.users().first { it.getInt("id") == 1 }
        Realm.getDefaultInstance().executeTransaction {
            // The server issues the token for its user with id 1, so requests made for this user
            // pass the server's token check.
            it.copyToRealmOrUpdate(User(id = 1, name = "Ann Lee", token = server.issueToken(ann)))
            it.copyToRealmOrUpdate(TaskQueue(uuid = uuid, userId = 1, priority = 3, uploadStatus = UploadStatus.READY_TO_UPLOAD.value,
                subject = Subject(name = "Eva Stone", visitorId = "V2001"), layers = RealmList(Layer(0, 0, 0, 1000))))
        }
        presenter.attachView(view)
    }

    @After
    fun tearDown() {
        presenter.destroy()
        Realm.getDefaultInstance().deleteAll()
        serverAddress = defaultAddress
        server.close()
    }

    /**
     * Throws a null-pointer exception if the dictation's queue row is missing.
     */
    private fun taskQueue() = Realm.getDefaultInstance().where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()!!

    /**
     * Unlike taskQueue(), this may return null, because a local Task row need not exist yet.
     */
    private fun row() = Realm.getDefaultInstance().where(Task::class.java).equalTo("uuid", uuid).findFirst()

    private fun serverTasks() = server.list("tasks").objects().filter { it.optString("uuid") == uuid }

    /**
     * Returns null when the storage holds no object under recordings/<taskId>/<master file name>.
     */
    private fun stored(taskId: Int) = S3Routes.objectOf(server, "dictate-storage", "recordings/$taskId/${master.name}")

    @Test
    fun anExpiredLoginStopsTheUploadBeforeTheTaskIsCreated() {
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(User(id = 1, name = "Ann Lee", token = "expired")) }
        // The stored token was replaced by one the server never issued, so the expected callbacks
        // are invalidToken then completed, and no task exists at the server.
        presenter.startUpload(uuid, -1, false, OpusComplexity.MEDIUM)
        assertEquals(listOf("invalidToken", "completed"), awaitEvents(events, 2))
        assertEquals(UploadStatus.UPLOAD_CREATE_ERROR.value, taskQueue().uploadStatus)
        assertTrue(serverTasks().isEmpty())
    }

    @Test
    fun aTaskTheServerWontCreateIsACreateErrorWithItsNotification() {
        // The sent-back task the dictation would replace is not the user's.
        presenter.startUpload(uuid, 201, false, OpusComplexity.MEDIUM)
        assertEquals(listOf("createError", "errorNotification", "completed"), awaitEvents(events, 3))
        // The 404 is the server's status code; both the queue and the local Task row must end in
        // UPLOAD_CREATE_ERROR.
        assertEquals(404, error!!.statusCode)
        assertEquals(UploadStatus.UPLOAD_CREATE_ERROR.value, taskQueue().uploadStatus)
        assertEquals(UploadStatus.UPLOAD_CREATE_ERROR.value, row()!!.uploadStatus)
        assertTrue(serverTasks().isEmpty())
    }

    @Test
    fun credentialsThatCantBeHadStopTheUploadAndTheRetryFinishesIt() {
        // The server task is created and its id stored before the upload starts, so the presenter
        // already has a task id; the test still expects created as the first callback.
        val taskId = repository.createTask(taskQueue(), -1, 1000).id
        repository.storeIdAtServer(uuid, taskId)
        // This is port 1 on the loopback address, where the test expects nothing to answer, so
        // fetching credentials fails.
        serverAddress = "http://127.0.0.1:1"
        presenter.startUpload(uuid, -1, false, OpusComplexity.MEDIUM)
        assertEquals(listOf("created", "credentialError", "errorNotification", "completed"), awaitEvents(events, 4))
        assertEquals(601, error!!.code)
        assertEquals(UploadStatus.UPLOAD_ERROR.value, taskQueue().uploadStatus)
        assertNull(stored(taskId))

        events.clear()
        serverAddress = server.address
        presenter.startUpload(uuid, -1, false, OpusComplexity.MEDIUM)
        assertEquals(listOf("created", "uploaded $taskId", "completed"), awaitEvents(events, 3))
        // After the retry the stored object must equal the master file byte for byte, and the
        // server must still hold a single task for this uuid.
        assertArrayEquals(master.readBytes(), stored(taskId))
        assertEquals(1, serverTasks().size)
        assertEquals(UploadStatus.UPLOADED.value, taskQueue().uploadStatus)
    }

    @Test
    fun anUploadStoppedWithTheAppIsCleanedUpAndGoesOnFromItsStatus() {
        // The app was stopped after the recording reached the storage, before the server was told.
        val taskId = repository.createTask(taskQueue(), -1, 1000).id
        // These steps build the state the comment above describes: the server id is stored, the
        // master is uploaded under its recording key, and the status is set to
        // UPLOADED_NEEDS_NOTIFY.
        repository.storeIdAtServer(uuid, taskId)
        repository.upload(repository.credentials(), master, repository.recordingKey(taskId, master)) {}
        repository.updateUploadStatus(uuid, UploadStatus.UPLOADED_NEEDS_NOTIFY.value)
        // removeInvalidUpload answers true for this half-finished state, and false at the end once
        // the status is UPLOADED.
        assertTrue(presenter.removeInvalidUpload(uuid))
        presenter.startUpload(uuid, -1, false, OpusComplexity.MEDIUM)
        assertEquals(listOf("created", "uploaded $taskId", "completed"), awaitEvents(events, 3))
        // The resumed upload must mark the single server task uploadComplete instead of creating
        // another.
        assertTrue(serverTasks().single().getBoolean("uploadComplete"))
        assertEquals(UploadStatus.UPLOADED.value, taskQueue().uploadStatus)
        assertFalse(presenter.removeInvalidUpload(uuid))
    }
}
