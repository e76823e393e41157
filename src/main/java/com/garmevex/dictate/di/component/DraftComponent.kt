/*
 * Builds the draft tab's graph from AppModule and PresenterModule over the app-wide component,
 * then inject fills DraftFragment's @Inject fields.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.AppModule
import com.garmevex.dictate.di.module.PresenterModule
import com.garmevex.dictate.ui.fragment.DraftFragment
import dagger.Component

/**
 * The draft tab's component: its presenter.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [AppModule::class, PresenterModule::class])
interface DraftComponent {
    fun inject(fragment: DraftFragment)
}
