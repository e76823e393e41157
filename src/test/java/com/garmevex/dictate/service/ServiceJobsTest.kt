/*
 * Runs the app's background upload, delete, backup, attachment and remix services end to end under
 * Robolectric, against a StubServer and the storage buckets that S3Routes reads. app, server,
 * store, launch, logIn, runServices and running are inherited from HomeJobTest, and services names
 * the classes this test runs. Each test writes a one-second dictation, which is a TaskQueue row in
 * Realm plus a WAV file in the master file directory. It then starts a service with the intent the
 * app uses and calls runServices with a condition on server or local state. Finally it asserts on
 * the server's records and stored objects.
 */
package com.garmevex.dictate.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.interactor.mixer.Wav
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.helper.RECORDING_SAMPLE_RATE
import com.garmevex.dictate.rules.helper.nameOfLayerFile
import com.garmevex.dictate.rules.helper.nameOfMasterFile
import com.garmevex.dictate.service.backup.BackupTaskService
import com.garmevex.dictate.service.pushNotification.DictateFirebaseMessagingService
import com.garmevex.dictate.service.recorderUpload.DeleteTaskService
import com.garmevex.dictate.service.recorderUpload.RecorderSimpleUploadService
import com.garmevex.dictate.service.recorderUpload.RecorderUploadService
import com.garmevex.dictate.service.taskAttachment.TaskAttachmentUploadService
import com.garmevex.dictate.service.taskQueueBuilder.ResetMixTaskService
import com.garmevex.dictate.ui.activity.HomeJobTest
import com.garmevex.dictate.util.FileDirectories
import com.google.firebase.messaging.RemoteMessage
import io.realm.Realm
import io.realm.RealmList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.S3Routes
import stubserver.StubServer.Companion.objects
import java.io.File
import java.util.Base64
import java.util.zip.ZipInputStream

/**
 * The background services' jobs, each started as the app starts it, run through the services as
 * they start one another, against the stub server and its storage stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest : HomeJobTest() {
    override val services = listOf<Class<out Service>>(RecorderUploadService::class.java, DeleteTaskService::class.java, BackupTaskService::class.java,
        TaskAttachmentUploadService::class.java, ResetMixTaskService::class.java, RecorderSimpleUploadService::class.java)
    /**
     * A getter, so the directory is resolved from app each time it is read rather than once at
     * construction.
     */
    private val dir get() = File(FileDirectories.masterFileDir(app))

    @Before
    fun logInAnn() {
        logIn("ann.lee@example.com", "ann-secret-1")
    }

    /** A dictation of one second, recorded (file: its take) or mixed (its master file). */
    private fun dictation(uuid: String, status: UploadStatus = UploadStatus.READY_TO_UPLOAD, idAtServer: Int = 0,
                          file: String = nameOfMasterFile(uuid), attachments: RealmList<TaskAttachment> = RealmList()): File {
        // The caller sets status, idAtServer and attachments, so a test can begin with a dictation
        // at any stage of its upload; userId 1 ties it to the logged-in user.
        store(TaskQueue(uuid = uuid, idAtServer = idAtServer, userId = 1, uploadStatus = status.value, attachments = attachments,
            subject = Subject(name = "Eva Stone", visitorId = "V2001"), layers = RealmList(Layer(0, 0, 0, 1000))))
        // RECORDING_SAMPLE_RATE samples make one second. Sample i is (i % 200) * 100, a repeating
        // ramp from 0 to 19900, so the audio is not all zeros and the byte comparison with the
        // uploaded copy means something.
        return File(dir, file).apply { Wav.write(this, RECORDING_SAMPLE_RATE, ShortArray(RECORDING_SAMPLE_RATE) { (it % 200 * 100).toShort() }) }
    }

    /**
     * The AddUpload action carries the dictation's uuid as an extra, the way the app starts an
     * upload.
     */
    private fun upload(uuid: String) = app.startService(Intent(app, RecorderUploadService::class.java).setAction("AddUpload").putExtra("uuid", uuid))

    private fun serverTask(uuid: String) = server.list("tasks").objects().firstOrNull { it.optString("uuid") == uuid }

    /**
     * optBoolean gives false for a missing key, and a task not yet on the server gives null, so
     * both count as not uploaded.
     */
    private fun uploaded(uuid: String) = serverTask(uuid)?.optBoolean("uploadComplete") == true

    private fun stored(key: String) = S3Routes.objectOf(server, "dictate-storage", key)

    /**
     * The stored key combines the server task's id with the master file name; the !! fails the
     * test if the task never reached the server.
     */
    private fun recordingOf(uuid: String) = stored("recordings/${serverTask(uuid)!!.getInt("id")}/${nameOfMasterFile(uuid)}")

    private fun queues() = Realm.getDefaultInstance().where(TaskQueue::class.java).findAll().map { it.uuid }

    /**
     * These are the titles of every notification posted so far, read through Robolectric's shadow;
     * a missing title stays null in the list.
     */
    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { shadowOf(it).contentTitle?.toString() }

    @Test
    fun aRecordedDictationReachesTheServerWithItsRecordingAndTheDoneNotice() {
        val master = dictation("d-1").readBytes()
        upload("d-1")
        // The expected title for one uploaded task, taken from the plural resource with quantity
        // 1.
        val done = app.resources.getQuantityString(R.plurals.task_uploaded_multi, 1, 1)
        // The condition holds only once the server marks the task complete and the done
        // notification has been posted.
        runServices { uploaded("d-1") && done in notices() }
        // The stored recording has to match the locally written WAV byte for byte.
        assertArrayEquals(master, recordingOf("d-1"))
        assertEquals("Eva Stone", serverTask("d-1")!!.getJSONObject("subject").getString("name"))
    }

    @Test
    fun aFailedUploadIsSentAgainByTheSync() {
        val master = dictation("failed", UploadStatus.UPLOAD_ERROR).readBytes()
        // No upload intent is sent here, so launch() on its own has to pick up the UPLOAD_ERROR
        // dictation.
        launch()
        runServices { uploaded("failed") }
        assertArrayEquals(master, recordingOf("failed"))
    }

    @Test
    fun aStoredRecordingIsMixedAgainAndUploaded() {
        // Only layer 0's file is written and no master file exists, so the service has to mix
        // before it can upload.
        dictation("d-2", UploadStatus.UPLOAD_ERROR, file = nameOfLayerFile("d-2", 0))
        app.startService(Intent(app, ResetMixTaskService::class.java).putExtra("uuid", "d-2"))
        runServices { uploaded("d-2") }
        // The server reads the length of the mix it was sent.
        assertEquals(1000L, serverTask("d-2")!!.getJSONObject("audioMeta").getLong("duration"))
    }

    @Test
    fun theOneShotUploadSendsTheMasterFile() {
        val master = dictation("d-3").readBytes()
        app.startService(Intent(app, RecorderSimpleUploadService::class.java).putExtra("uuid", "d-3"))
        // The service stops itself once the upload has ended.
        runServices { uploaded("d-3") && shadowOf(running.getValue(RecorderSimpleUploadService::class.java.name).get()).isStoppedBySelf }
        assertArrayEquals(master, recordingOf("d-3"))
    }

    @Test
    fun theDictationsTheServerAsksForAreDeletedAfterAnUpload() {
        // The server holds one delete request, for task 11 of user 1, while tasks 11 and 12 are
        // both stored locally as already uploaded.
        server.data.put("deleteRequests", JSONArray().put(JSONObject().put("userId", 1).put("taskId", 11)))
        dictation("old", UploadStatus.UPLOADED, idAtServer = 11)
        dictation("other", UploadStatus.UPLOADED, idAtServer = 12)
        dictation("d-4")
        upload("d-4")
        // The uploaded dictation goes too, as the app deletes what it has uploaded.
        runServices { queues() == listOf("other") }
        // Only other's master file is left on disk; old and d-4 lose their files along with their
        // queue rows.
        assertEquals(listOf("other.wav"), dir.list()!!.toList())
    }

    @Test
    fun aDictationIsBackedUpOnThePushesRequestsAsATaskThenAsLayers() {
        // An uploaded dictation that has only a layer file, plus a timeline file; the two pushes
        // zip different sets of files.
        dictation("b-1", UploadStatus.UPLOADED, idAtServer = 105, file = nameOfLayerFile("b-1", 0))
        File(dir, "b-1.timeline").writeText("bars")
        val messaging = Robolectric.buildService(DictateFirebaseMessagingService::class.java).create().get()
        // Each push carries the user, the request type and the uuid under the key that type reads.
        fun push(type: String, extra: String) = messaging.onMessageReceived(RemoteMessage(mapOf("userId" to "1", "type" to type, extra to "b-1")))
        fun logged(key: String) = server.list("logs").objects().any { it.getString("message") == "Backup uploaded: $key" }
        // Entry names are sorted, so the assertion does not depend on the order in which the zip
        // was written.
        fun entries(key: String) = ZipInputStream(stored(key)!!.inputStream()).use { zip -> generateSequence { zip.nextEntry }.map { it.name }.sorted().toList() }

        push("ActionBackupTask", "TaskUuidToBackup")
        // The task backup counts as done once the server log records its key; only then is the
        // layer push sent.
        runServices { logged("backups/1/b-1.zip") }
        push("ActionBackupLayer", "LayerUuidToBackup")
        runServices { logged("backups/1/layers/b-1.zip") }
        assertEquals(listOf("b-1_0.wav", "b-1_log.txt"), entries("backups/1/b-1.zip"))
        assertEquals(listOf("b-1.timeline", "b-1_log.txt"), entries("backups/1/layers/b-1.zip"))
        // The task backup's log, still on disk, is not counted as a layer file.
        assertTrue(server.list("logs").objects().any { it.getString("message") == "Layers file found: 1" })
    }

    @Test
    fun theAttachmentsOfAnUploadedDictationReachTheServer() {
        // The attachment has id 0 and format pdf, and the file written below is named from the
        // uuid, that id and the original name.
        dictation("d-5", attachments = RealmList(TaskAttachment(id = 0, format = "pdf", originalFileName = "lab.pdf", include = true)))
        File(dir, "d-5_0_lab.pdf").writeText("%PDF-1.4 lab")
        upload("d-5")
        // ?. is used because the task may not be on the server yet when the condition is first
        // checked.
        runServices { server.list("taskAttachments").objects().any { it.getInt("taskId") == serverTask("d-5")?.getInt("id") } }
        val attachment = server.list("taskAttachments").objects().single { it.getInt("taskId") == serverTask("d-5")!!.getInt("id") }
        // The server keeps the attachment base64-encoded, and decoding it must give back exactly
        // the text that was written.
        assertEquals("%PDF-1.4 lab", String(Base64.getDecoder().decode(attachment.getString("content"))))
    }
}
