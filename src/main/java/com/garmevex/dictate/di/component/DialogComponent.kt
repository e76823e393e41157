/*
 * Builds the password-recovery dialog's graph from RecoveryPasswordModule over the app-wide
 * component; callers get the builder from DialogComponentBuilder.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.RecoveryPasswordModule
import com.garmevex.dictate.ui.dialog.RecoveryPasswordDialog
import dagger.Component

/**
 * The dialogs' component (the password-recovery dialog's presenter).
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [RecoveryPasswordModule::class])
interface DialogComponent {
    fun inject(dialog: RecoveryPasswordDialog)

    /**
     * Dagger matches setters by parameter type, so setParentComponent fills the AppComponent
     * dependency and setModule fills the module; build throws without the dependency.
     */
    @Component.Builder
    interface Builder {
        fun setParentComponent(appComponent: AppComponent): Builder
        fun setModule(module: RecoveryPasswordModule): Builder
        fun build(): DialogComponent
    }
}

/** Where the dialogs get their component's builder. */
object DialogComponentBuilder {
    fun builder(): DialogComponent.Builder = DaggerDialogComponent.builder()
}
