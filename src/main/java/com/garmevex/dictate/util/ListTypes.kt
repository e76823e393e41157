package com.garmevex.dictate.util

/** The schedule lists that subjects can be filtered by. */
fun listTypes(): Collection<String?> = listOf("Ward", "Clinic", "Theatre")
