package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.DeleteTaskModule
import com.garmevex.dictate.service.recorderUpload.DeleteTaskService
import dagger.Component

/**
 * The delete service's component: its presenter.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [DeleteTaskModule::class])
interface DeleteTaskComponent {
    fun inject(service: DeleteTaskService)
}

/** Where the delete service gets its component's builder. */
object DeleteTaskComponentFactory {
    fun builder(): DaggerDeleteTaskComponent.Builder = DaggerDeleteTaskComponent.builder()
}
