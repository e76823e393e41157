package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.SubjectModule
import com.garmevex.dictate.ui.dialog.CustomSubjectDialog
import com.garmevex.dictate.ui.dialog.SubjectDialog
import dagger.Component

/**
 * The subject pickers' component: the schedule and search, and the custom subject with its
 * remembered subjects.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [SubjectModule::class])
interface SubjectComponent {
    fun inject(dialog: SubjectDialog)
    fun inject(dialog: CustomSubjectDialog)

    /** Written out, since Dagger's own builder has no setter for a module without bindings. */
    @Component.Builder
    interface Builder {
        fun parent(appComponent: AppComponent): Builder
        fun module(module: SubjectModule): Builder
        fun build(): SubjectComponent
    }
}
