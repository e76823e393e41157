/*
 * Reads a stored task from Realm and exchanges a task's document and status with the server. The
 * document travels as an ordered array of key/value fields. mapTaskDetail turns that array into a
 * LinkedHashMap plus a list of static field keys, and saving sends only the fields back.
 * Approvals, rejections and send-backs return the server's new status, and storeStatus also writes
 * it onto the stored Task.
 */
package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskDetail
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import com.garmevex.dictate.rules.domain.request.toRequestBody
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject

/** A task's document as the server gives it, with whether the user may change it. */
class TaskDetailAnswer(val taskDetail: TaskDetail, val editable: Boolean, val editApprovalEnabled: Boolean)

class TaskDetailRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /** The stored task with this id, or null. */
    fun loadTask(taskId: Int): Task? {
        val realm = Realm.getDefaultInstance()
        val task = realm.where(Task::class.java).equalTo("id", taskId).findFirst()
        realm.close()
        return task
    }

    /**
     * editable and editApprovalEnabled are false when the answer leaves them out.
     */
    fun fetchTaskDetail(taskId: Int): TaskDetailAnswer {
        val request = buildRequest(url(URL.TASK_DETAIL, taskId), mapOf("Authorization" to bearer(loadToken()))).build()
        val json = JSONObject(okHttpClientManager.instance.send(request))
        return TaskDetailAnswer(mapTaskDetail(json), json.optBoolean("editable"), json.optBoolean("editApprovalEnabled"))
    }

    /** Saves the document's fields; the server keeps the sections that can't be edited as they were. */
    fun saveTaskDetail(taskId: Int, taskDetail: TaskDetail): TaskDetail {
        val fields = JSONArray()
        // Each entry becomes {"key", "value"} in the map's order, so the server receives the
        // fields in the order they were read.
        taskDetail.fields.forEach { (key, html) -> fields.put(JSONObject().put("key", key).put("value", html)) }
        val request = buildRequest(url(URL.TASK_DETAIL, taskId), mapOf("Authorization" to bearer(loadToken())))
            .put(JSONObject().put("fields", fields).toRequestBody())
            .build()
        return mapTaskDetail(JSONObject(okHttpClientManager.instance.send(request)))
    }

    /** Approves the task, or rejects it; the stored task takes the status the server gives. */
    fun updateTaskStatus(taskId: Int, approved: Boolean): String {
        val request = buildRequest(url(URL.TASK_STATUS, taskId), mapOf("Authorization" to bearer(loadToken())))
            .put(JSONObject().put("approved", approved).toRequestBody())
            .build()
        // If the answer has no status, getString throws and nothing is stored.
        val status = JSONObject(okHttpClientManager.instance.send(request)).getString("status")
        storeStatus(taskId, status)
        return status
    }

    /**
     * Posts the reason and fromApproval and returns the server's new status, which is stored on
     * the local task just as updateTaskStatus does.
     */
    fun sendBack(taskId: Int, reason: String, fromApproval: Boolean): String {
        val request = buildRequest(url(URL.TASK_SEND_BACK, taskId), mapOf("Authorization" to bearer(loadToken())))
            .post(JSONObject().put("reason", reason).put("fromApproval", fromApproval).toRequestBody())
            .build()
        val status = JSONObject(okHttpClientManager.instance.send(request)).getString("status")
        storeStatus(taskId, status)
        return status
    }

    /**
     * The write runs in one transaction. A task that is not stored on the device is skipped
     * without error.
     */
    private fun storeStatus(taskId: Int, status: String) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.where(Task::class.java).equalTo("id", taskId).findFirst()?.status = status
        }
        realm.close()
    }

    private fun url(url: URL, taskId: Int) = String.format(URL.value(url), taskId)

    private fun mapTaskDetail(json: JSONObject): TaskDetail {
        // A LinkedHashMap keeps the server's field order. A repeated key keeps its first position
        // but takes the last value.
        val fields = LinkedHashMap<String, String>()
        val array = json.getJSONArray("fields")
        for (i in 0 until array.length()) {
            val field = array.getJSONObject(i)
            fields[field.getString("key")] = field.getString("value")
        }
        // staticFields is optional; without it, the list of static fields is empty.
        val staticFields = json.optJSONArray("staticFields") ?: JSONArray()
        return TaskDetail(fields, (0 until staticFields.length()).map { staticFields.getString(it) })
    }
}
