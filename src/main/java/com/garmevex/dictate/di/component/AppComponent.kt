package com.garmevex.dictate.di.component

import com.garmevex.dictate.TproApplication
import com.garmevex.dictate.di.module.AppModule
import com.garmevex.dictate.di.module.CoreModule
import dagger.Component
import javax.inject.Singleton

/**
 * Application-wide component; the screens' and services' components depend on it.
 */
@Singleton
@Component(modules = [CoreModule::class, AppModule::class])
interface AppComponent {
    fun inject(app: TproApplication)
}
