package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.AppModule
import com.garmevex.dictate.di.module.DictateModule
import com.garmevex.dictate.ui.fragment.TaskHistoryFragment
import com.garmevex.dictate.ui.fragment.UserManualListFragment
import dagger.Component

/**
 * The task history and user manual screens' component: their presenters and the presenters'
 * repositories.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [AppModule::class, DictateModule::class])
interface DictateComponent {
    fun inject(fragment: TaskHistoryFragment)
    fun inject(fragment: UserManualListFragment)
}
