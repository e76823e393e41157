/*
 * Builds the task attachments screen's graph from AttachmentsModule, given through the builder,
 * the router from AttachmentsRouterModule, and the app-wide component's exposed bindings, all
 * injected into TaskAttachmentsFragment.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.AttachmentsModule
import com.garmevex.dictate.navigation.TaskAttachmentsNavigator
import com.garmevex.dictate.navigation.TaskAttachmentsRouter
import com.garmevex.dictate.ui.fragment.TaskAttachmentsFragment
import dagger.Component
import dagger.Module
import dagger.Provides

/**
 * The task attachments screen's component. Its builder takes the application's component as
 * applicationComponent.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [AttachmentsModule::class, AttachmentsRouterModule::class])
interface AttachmentsComponent {
    fun inject(fragment: TaskAttachmentsFragment)

    /**
     * There is no setter for AttachmentsRouterModule; Dagger makes it itself from its no-argument
     * constructor.
     */
    @Component.Builder
    interface Builder {
        fun applicationComponent(appComponent: AppComponent): Builder
        fun attachmentsModule(module: AttachmentsModule): Builder
        fun build(): AttachmentsComponent
    }
}

/** The screens the task attachments screen opens. */
@Module
class AttachmentsRouterModule {
    /**
     * Unscoped, so every injection gets a new TaskAttachmentsNavigator.
     */
    @Provides
    fun taskAttachmentsRouter(): TaskAttachmentsRouter = TaskAttachmentsNavigator()
}
