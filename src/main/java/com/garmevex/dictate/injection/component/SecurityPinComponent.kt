package com.garmevex.dictate.injection.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.component.AppComponent
import com.garmevex.dictate.injection.module.ComponentModule
import com.garmevex.dictate.rules.presenter.RegisterSecurityPinPresenter
import com.garmevex.dictate.ui.fragment.RegisterSecurityPinFragment
import dagger.Component

/**
 * The security PIN screen's component.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [ComponentModule::class])
abstract class SecurityPinComponent {
    abstract fun registerSecurityPinPresenter(): RegisterSecurityPinPresenter

    /** The screen's presenter field has no @Inject, so it is filled here. */
    fun inject(fragment: RegisterSecurityPinFragment) {
        fragment.registerSecurityPinPresenter = registerSecurityPinPresenter()
    }

    @Component.Builder
    interface Builder {
        fun parent(appComponent: AppComponent): Builder
        fun module(module: ComponentModule): Builder
        fun build(): SecurityPinComponent
    }
}

/** Where the security PIN screen gets its component's builder. */
object SecurityPinComponentFactory {
    fun builder(): SecurityPinComponent.Builder = DaggerSecurityPinComponent.builder()
}
