/*
 * Builds the attachments dialog's graph from AttachmentModule over the app-wide component, then
 * fills the dialog's @Inject fields.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.AttachmentModule
import com.garmevex.dictate.ui.dialog.RecorderTaskAttachmentDialog
import dagger.Component

/**
 * The recorder's attachments dialog's component.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [AttachmentModule::class])
interface AttachmentComponent {
    fun inject(dialog: RecorderTaskAttachmentDialog)

    /**
     * build throws if appComponent was never called, since Dagger requires every component
     * dependency.
     */
    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun attachmentModule(module: AttachmentModule): Builder
        fun build(): AttachmentComponent
    }
}
