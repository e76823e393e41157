package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.TaskQueue
import io.realm.Realm
import io.realm.RealmResults

/** Every dictation of the user kept on the device. */
fun Realm.getTaskQueueUserId(userId: Int): RealmResults<TaskQueue> =
    where(TaskQueue::class.java).equalTo("userId", userId).findAll()
