/*
 * Builds the document type picker's graph from DocumentTypeModule over the app-wide component and
 * fills DocumentTypeDialog's @Inject fields.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.DocumentTypeModule
import com.garmevex.dictate.ui.dialog.DocumentTypeDialog
import dagger.Component

/**
 * The document type picker's component.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [DocumentTypeModule::class])
interface DocumentTypeComponent {
    fun inject(dialog: DocumentTypeDialog)

    /**
     * build throws unless appComponent was set; Dagger pairs each setter with its parameter's
     * type.
     */
    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun documentTypeModule(module: DocumentTypeModule): Builder
        fun build(): DocumentTypeComponent
    }
}
