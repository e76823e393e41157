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
interface MessagingServiceComponent {
    fun inject(service: DictateFirebaseMessagingService)

    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun intercomModule(module: IntercomModule): Builder
        fun build(): MessagingServiceComponent
    }
}

/** Where the push service gets its component's builder. */
object DictateComponentFactory {
    fun builder(): MessagingServiceComponent.Builder = DaggerMessagingServiceComponent.builder()
}
