package com.garmevex.dictate.rules.domain.model

import io.realm.RealmObject

/** The settings the server keeps for a user. */
class UserSettings(
    var draftEnabled: Boolean = false,
    var isMedicalMode: Boolean = true,
    var qrCodeEnabled: Boolean = false,
    var approvalEnabled: Boolean = false,
    var notifyPendingApproval: Boolean = false,
    var contactEmailAddress: String? = null,
    var allowSecurityPin: Boolean = false,
    var intercomEnabled: Boolean = false,
    var playbackEnabled: Boolean = true
) : RealmObject()
