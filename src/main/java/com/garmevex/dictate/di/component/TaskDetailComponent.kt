package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.NetworkModule
import com.garmevex.dictate.di.module.PresenterModule
import com.garmevex.dictate.di.module.StorageModule
import com.garmevex.dictate.navigation.DialogNavigator
import com.garmevex.dictate.navigation.TaskDetailRouter
import com.garmevex.dictate.ui.fragment.TaskDetailFragment
import dagger.Component
import dagger.Module
import dagger.Provides

/**
 * The task detail screen's component: its presenter and the router of its dialogs.
 */
@PerScreen
@Component(
    dependencies = [AppComponent::class],
    modules = [NetworkModule::class, StorageModule::class, PresenterModule::class, TaskDetailRouterModule::class]
)
interface TaskDetailComponent {
    fun inject(fragment: TaskDetailFragment)
}

@Module
class TaskDetailRouterModule {
    @Provides
    fun taskDetailRouter(): TaskDetailRouter = DialogNavigator()
}

/** Where the task detail screen gets its component's builder. */
object ComponentBuilder {
    fun builder(): DaggerTaskDetailComponent.Builder = DaggerTaskDetailComponent.builder()
}
