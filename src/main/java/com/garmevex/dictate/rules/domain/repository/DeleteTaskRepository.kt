package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.TaskQueue
import io.realm.Realm
import java.io.File

/** A dictation's data on the device: its TaskQueue record and its files (those whose name holds its uuid). */
class DeleteTaskRepository {

    /** The uuids of the dictations the server knows under taskIds. */
    fun uuidsOf(taskIds: IntArray): List<String> {
        val realm = Realm.getDefaultInstance()
        try {
            return realm.where(TaskQueue::class.java).findAll()
                .filter { it.idAtServer in taskIds && it.uuid.isNotEmpty() }
                .map { it.uuid }
        } finally {
            realm.close()
        }
    }

    /** Deletes the dictation's files in masterFileDir and its record. An empty uuid names nothing. */
    fun delete(masterFileDir: String, uuid: String) {
        if (uuid.isEmpty()) return
        File(masterFileDir).listFiles()?.filter { it.name.contains(uuid) }?.forEach { it.deleteRecursively() }
        val realm = Realm.getDefaultInstance()
        try {
            realm.executeTransaction {
                it.where(TaskQueue::class.java).equalTo("uuid", uuid).findAll().toList().forEach { taskQueue ->
                    taskQueue.deleteFromRealm()
                }
            }
        } finally {
            realm.close()
        }
    }
}
