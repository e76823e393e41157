package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.WhisperLog
import io.realm.Realm

/** Keeps a diagnostic line in the default Realm until the logs are sent. */
fun appendWhisperLog(log: WhisperLog) {
    val realm = Realm.getDefaultInstance()
    try {
        realm.executeTransaction { it.copyToRealm(log) }
    } finally {
        realm.close()
    }
}
