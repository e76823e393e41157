/*
 * Gives GroupDialog the bindings of DialogModule and DocumentTypeModule, both passed in through
 * the builder, on top of what the app-wide component exposes.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.DialogModule
import com.garmevex.dictate.di.module.DocumentTypeModule
import com.garmevex.dictate.ui.dialog.GroupDialog
import dagger.Component

/**
 * The group picker's component (its generated builder is DaggerComponentHolder).
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [DialogModule::class, DocumentTypeModule::class])
interface ComponentHolder {
    fun inject(dialog: GroupDialog)

    /**
     * Setters are matched by parameter type, so their names only need to be unique; build throws
     * if appComponent is missing.
     */
    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun dialogModule(module: DialogModule): Builder
        fun documentTypeModule(module: DocumentTypeModule): Builder
        fun build(): ComponentHolder
    }
}
