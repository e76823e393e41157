/*
 * Gives TaskNotesFragment NotesModule's bindings plus those the app-wide component exposes; its
 * generated builder needs appComponent set before build.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.NotesModule
import com.garmevex.dictate.ui.fragment.TaskNotesFragment
import dagger.Component

/**
 * The task notes screen's component.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [NotesModule::class])
interface NotesComponent {
    fun inject(fragment: TaskNotesFragment)
}
