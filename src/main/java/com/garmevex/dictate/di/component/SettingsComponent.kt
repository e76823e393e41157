/*
 * Builds the settings screen's graph over the app-wide component from three modules passed through
 * the builder plus SettingsRouterModule, and fills SettingsFragment's @Inject fields.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.core.navigation.SettingsRouter
import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.ApiModule
import com.garmevex.dictate.di.module.DocumentTypeModule
import com.garmevex.dictate.di.module.UserModule
import com.garmevex.dictate.navigation.SettingsNavigator
import com.garmevex.dictate.ui.fragment.SettingsFragment
import dagger.Component
import dagger.Module
import dagger.Provides

/**
 * The settings screen's component: its presenters and the screens it opens.
 */
@PerScreen
@Component(
    dependencies = [AppComponent::class],
    modules = [DocumentTypeModule::class, ApiModule::class, UserModule::class, SettingsRouterModule::class]
)
interface SettingsComponent {
    fun inject(fragment: SettingsFragment)

    /**
     * SettingsRouterModule has no setter because Dagger creates it from its no-argument
     * constructor; build throws without appComponent.
     */
    @Component.Builder
    interface Builder {
        fun appComponent(appComponent: AppComponent): Builder
        fun documentTypeModule(module: DocumentTypeModule): Builder
        fun apiModule(module: ApiModule): Builder
        fun userModule(module: UserModule): Builder
        fun build(): SettingsComponent
    }
}

@Module
class SettingsRouterModule {
    /**
     * Unscoped, so every injection point gets its own SettingsNavigator.
     */
    @Provides
    fun settingsRouter(): SettingsRouter = SettingsNavigator()
}
