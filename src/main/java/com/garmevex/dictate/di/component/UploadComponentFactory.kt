/*
 * Wraps the generated builder of the attachment upload component, so callers chain appComponent
 * and uploadModule, each returning this wrapper, and then call build.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.module.UploadModule

/** Where the task attachments upload service gets its component's builder. */
object UploadComponentFactory {
    fun builder() = Builder()

    class Builder {
        // Each wrapper holds its own generated builder.
        private val builder = DaggerAttachmentUploadComponent.builder()

        fun appComponent(appComponent: AppComponent) = apply { builder.appComponent(appComponent) }

        fun uploadModule(module: UploadModule) = apply { builder.uploadModule(module) }

        fun build(): AttachmentUploadComponent = builder.build()
    }
}
