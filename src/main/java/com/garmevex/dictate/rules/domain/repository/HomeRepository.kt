package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import javax.inject.Inject

/** What the server answers to the device's dictations: which to drop and which to back up, and whether to monitor. */
class SyncAnswer(val tasksToDelete: List<Int>, val tasksToBackup: List<Int>, val monitoring: Boolean)

/** The home screen's sync: the device's dictations as the server and the local database see them. */
class HomeRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** Tells the server which of the user's dictations the device keeps (their server ids). */
    fun syncDeviceTasks(userId: Int): SyncAnswer {
        val realm = Realm.getDefaultInstance()
        val taskIds = realm.getTaskQueueUserId(userId).map { it.idAtServer }.filter { it != 0 }
        realm.close()
        val request = buildRequest(URL.value(URL.SYNC), mapOf("Authorization" to bearer(loadToken())))
            .post(JSONObject().put("taskIds", JSONArray(taskIds)).toRequestBody())
            .build()
        val answer = JSONObject(okHttpClientManager.instance.send(request))
        return SyncAnswer(ids(answer.getJSONArray("tasksToDelete")), ids(answer.getJSONArray("tasksToBackup")), answer.optBoolean("monitoring"))
    }

    /** Every user stored on this device. */
    fun usersIdOnDatabase(): List<Int> {
        val realm = Realm.getDefaultInstance()
        val ids = realm.where(User::class.java).findAll().map { it.id }
        realm.close()
        return ids
    }

    /** The user's dictations whose upload failed. */
    fun failedUploads(userId: Int): List<String> = uuidsOf(userId) { it.uploadStatus in FAILED }

    /** A recording the user began and did not finish (it has layers but was never handed over). */
    fun pendentRecording(userId: Int): String? = uuidsOf(userId) { it.uploadStatus == UploadStatus.NOT_READY.value && it.layers.isNotEmpty() }.firstOrNull()

    /**
     * The user's dictations marked as uploading that the upload service is not working on, and whose files are still
     * in fileDir to send again.
     */
    fun stuckUploads(userId: Int, uploading: List<String>, fileDir: String): List<String> {
        val files = File(fileDir).listFiles()?.map { it.name }.orEmpty()
        return uuidsOf(userId) {
            it.uploadStatus == UploadStatus.UPLOADING.value && it.uuid !in uploading
        }.filter { uuid -> files.any { it.contains(uuid) } }
    }

    private fun uuidsOf(userId: Int, filter: (TaskQueue) -> Boolean): List<String> {
        val realm = Realm.getDefaultInstance()
        val uuids = realm.getTaskQueueUserId(userId).filter(filter).map { it.uuid }
        realm.close()
        return uuids
    }

    private fun ids(array: JSONArray): List<Int> = (0 until array.length()).map { array.getInt(it) }

    private companion object {
        val FAILED = setOf(UploadStatus.UPLOAD_ERROR.value, UploadStatus.UPLOAD_NEEDS_COMPLETE_ERROR.value, UploadStatus.UPLOAD_CREATE_ERROR.value)
    }
}
