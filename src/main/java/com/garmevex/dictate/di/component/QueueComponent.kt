package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.QueueModule
import com.garmevex.dictate.rules.presenter.QueuePresenter
import com.garmevex.dictate.ui.fragment.QueueFragment
import dagger.Component

/**
 * The queue tab's component. The tab's presenter field has no @Inject, so inject sets it here.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [QueueModule::class])
abstract class QueueComponent {
    abstract fun presenter(): QueuePresenter

    fun inject(fragment: QueueFragment) {
        fragment.presenter = presenter()
    }
}
