package com.garmevex.dictate.rules.domain.model

import java.util.Date

/** A user manual the server offers as a PDF file. */
data class UserManual(
    val name: String,
    val filename: String,
    val updateAt: Date
)
