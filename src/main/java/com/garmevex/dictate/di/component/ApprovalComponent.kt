package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.ApprovalModule
import com.garmevex.dictate.rules.presenter.ApprovalPresenter
import com.garmevex.dictate.ui.fragment.ApprovalFragment
import dagger.Component

/**
 * The approval tab's component. The tab's presenter field has no @Inject, so inject sets it here.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [ApprovalModule::class])
abstract class ApprovalComponent {
    abstract fun presenter(): ApprovalPresenter

    fun inject(fragment: ApprovalFragment) {
        fragment.presenter = presenter()
    }
}
