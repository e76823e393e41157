package com.garmevex.dictate.rules.domain.model

import io.realm.RealmObject
import java.util.Date

/** A diagnostic line kept on the device until it is sent to the server. */
class WhisperLog(
    var userId: Int = 0,
    var taskId: Int = 0,
    var uuid: String = "",
    var date: Date = Date(),
    var message: String = ""
) : RealmObject()
