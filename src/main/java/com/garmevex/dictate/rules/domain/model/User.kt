package com.garmevex.dictate.rules.domain.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A user who logged in on this device; the one holding a token is the logged-in user. */
class User(
    @PrimaryKey
    var id: Int = 0,
    var email: String = "",
    var name: String = "",
    var token: String = "",
    var securityPin: String? = null,
    var priority: Int = 1,
    var group: Group? = null,
    var documentType: DocumentType? = null,
    var confirmUploadEnabled: Boolean = false,
    var userSettings: UserSettings? = null
) : RealmObject()
