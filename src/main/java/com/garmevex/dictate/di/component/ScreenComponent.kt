/*
 * Gives TaskEditorFragment EditorModule's bindings plus those the app-wide component exposes;
 * Dagger's generated builder needs appComponent before build.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.EditorModule
import com.garmevex.dictate.ui.fragment.TaskEditorFragment
import dagger.Component

/**
 * The task editor's component: its presenter.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [EditorModule::class])
interface ScreenComponent {
    fun inject(fragment: TaskEditorFragment)
}
