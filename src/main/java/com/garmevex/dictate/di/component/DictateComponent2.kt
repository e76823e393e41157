package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.IntercomModule
import com.garmevex.dictate.service.pushNotification.DictateFirebaseMessagingService
import dagger.Component

/**
 * The push service's component: the presenter that registers a new push token.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [IntercomModule::class])
interface DictateComponent2 {
    fun inject(service: DictateFirebaseMessagingService)

    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun intercomModule(module: IntercomModule): Builder
        fun build(): DictateComponent2
    }
}

/** Where the push service gets its component's builder. */
object DictateComponentFactory {
    fun builder(): DictateComponent2.Builder = DaggerDictateComponent2.builder()
}
