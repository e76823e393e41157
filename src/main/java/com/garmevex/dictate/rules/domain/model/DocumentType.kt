package com.garmevex.dictate.rules.domain.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

/** The kind of document (letter template) a dictation becomes. */
class DocumentType(
    @PrimaryKey
    var id: Int = -1,
    var title: String = ""
) : RealmObject(), Serializable
