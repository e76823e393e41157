package com.garmevex.dictate.rules.domain.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

/** A group (department) a dictation is filed under; old groups are no longer offered. */
class Group(
    @PrimaryKey
    var id: Int = -1,
    var name: String = "",
    var old: Boolean = false
) : RealmObject(), Serializable
