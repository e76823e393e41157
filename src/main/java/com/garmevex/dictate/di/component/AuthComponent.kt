package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.AuthModule
import com.garmevex.dictate.navigation.AuthNavigation
import com.garmevex.dictate.navigation.AuthNavigator
import com.garmevex.dictate.ui.fragment.AuthFragment
import dagger.Component
import dagger.Module
import dagger.Provides

/**
 * The login screen's component: its presenters and its navigation.
 */
@PerScreen
@Component(dependencies = [AppComponent::class], modules = [AuthModule::class, AuthNavigationModule::class])
interface AuthComponent {
    fun inject(fragment: AuthFragment)

    /** Written out, since Dagger's own builder has no setter for a module without bindings. */
    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun authModule(module: AuthModule): Builder
        fun build(): AuthComponent
    }
}

@Module
class AuthNavigationModule {
    @Provides
    fun authNavigation(): AuthNavigation = AuthNavigator()
}
