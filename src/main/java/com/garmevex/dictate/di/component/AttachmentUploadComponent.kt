/*
 * Gives the attachment upload service UploadModule's bindings plus those the app-wide component
 * exposes; inject fills the service's @Inject fields.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.UploadModule
import com.garmevex.dictate.service.taskAttachment.TaskAttachmentUploadService
import dagger.Component

/**
 * The task attachments upload service's component.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [UploadModule::class])
interface AttachmentUploadComponent {
    fun inject(service: TaskAttachmentUploadService)
}
