package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.MixModule
import com.garmevex.dictate.service.taskQueueBuilder.RecorderService
import com.garmevex.dictate.service.taskQueueBuilder.ResetMixTaskService
import dagger.Component

/**
 * The recorder's and the re-mix service's component, on the app-wide component: the recorder's
 * presenter, the mixer's builder and the main thread.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [MixModule::class])
interface MixComponent {

    fun inject(service: RecorderService)

    fun inject(service: ResetMixTaskService)

    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun mixModule(module: MixModule): Builder
        fun build(): MixComponent
    }
}

/** Where RecorderService and ResetMixTaskService get the mix component's builder. */
object MixComponentFactory {
    fun builder(): MixComponent.Builder = DaggerMixComponent.builder()
}
