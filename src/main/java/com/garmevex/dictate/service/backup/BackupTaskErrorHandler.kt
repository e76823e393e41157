package com.garmevex.dictate.service.backup

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.WhisperLog
import com.garmevex.dictate.rules.domain.repository.appendWhisperLog
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import io.realm.Realm
import java.util.Date

/** What a failed backup leaves: a diagnostic line (WhisperLog) of the logged-in user, sent with the logs. */
object BackupTaskErrorHandler {
    val handler: (ErrorMessage) -> Unit = { errorMessage ->
        val realm = Realm.getDefaultInstance()
        val userId = try {
            realm.loadValidUser()?.id ?: -1
        } finally {
            realm.close()
        }
        appendWhisperLog(
            WhisperLog(userId, -1, "", Date(), "Backup failed, code ${errorMessage.code}: ${errorMessage.message}")
        )
    }
}
