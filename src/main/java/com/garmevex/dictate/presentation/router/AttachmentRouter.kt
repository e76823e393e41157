package com.garmevex.dictate.presentation.router

/**
 * The recorder's router as the attachment dialog holds it (RecorderRouter extends it).
 */
interface AttachmentRouter
