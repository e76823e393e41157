package com.garmevex.dictate.rules.domain.model

/** Temporary storage credentials the server hands out for a backup upload. */
class Credential(
    val accessKeyId: String,
    val secretAccessKey: String,
    val sessionToken: String
)
