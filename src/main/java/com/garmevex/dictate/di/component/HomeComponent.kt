package com.garmevex.dictate.di.component

import android.content.Context
import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.di.module.AuthModule
import com.garmevex.dictate.di.module.LocalStorageModule
import com.garmevex.dictate.di.module.PresenterModule
import com.garmevex.dictate.di.module.StorageModule
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.navigation.MainNavigator
import com.garmevex.dictate.ui.activity.HomeActivity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import dagger.Component
import dagger.Module
import dagger.Provides

/**
 * The home screen's component: its presenter, the app's router, the in-app update check and the
 * push token.
 */
@PerScreen
@Component(
    dependencies = [AppComponent::class, RealmComponent::class],
    modules = [PresenterModule::class, StorageModule::class, LocalStorageModule::class, AuthModule::class, HomeModule::class]
)
interface HomeComponent {
    fun inject(activity: HomeActivity)

    /** Written out, since Dagger's own builder has no setter for a module without bindings. */
    @Component.Builder
    interface Builder {
        fun applicationComponent(appComponent: AppComponent): Builder
        fun realmComponent(realmComponent: RealmComponent): Builder
        fun presenterModule(module: PresenterModule): Builder
        fun storageModule(module: StorageModule): Builder
        fun localStorageModule(module: LocalStorageModule): Builder
        fun authModule(module: AuthModule): Builder
        fun build(): HomeComponent
    }
}

@Module
class HomeModule {
    @Provides
    @PerScreen
    fun router(): DialogHelper = MainNavigator()

    /**
     * The store's update service can't be had, so Play's own stand-in answers: no update, unless
     * a test's own call on it sets one.
     */
    @Provides
    @PerScreen
    fun appUpdateManager(context: Context): AppUpdateManager = FakeAppUpdateManager(context)
}
