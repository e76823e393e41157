package com.garmevex.dictate.rules.helper

import java.io.File

/** The folder under root where photos to attach are saved before they are uploaded; made if missing. */
fun createTempAttachmentFolder(root: File): File = File(root, "tempAttachments").apply { mkdirs() }
