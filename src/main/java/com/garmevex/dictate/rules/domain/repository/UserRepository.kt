package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.User
import io.realm.Realm

/** The logged-in user: the stored user holding a token, or null when nobody is logged in. */
fun Realm.loadValidUser(): User? =
    where(User::class.java).notEqualTo("token", "").findFirst()
