/*
 * Holds the app-wide bindings of CoreModule and AppModule, and fills the @Inject fields of the
 * application and the monitor web-socket service.
 */
package com.garmevex.dictate.di.component

import android.content.Context
import com.garmevex.dictate.TproApplication
import com.garmevex.dictate.di.module.AppModule
import com.garmevex.dictate.di.module.CoreModule
import com.garmevex.dictate.service.websocket.MonitorWebSocketService
import dagger.Component
import java.util.concurrent.Executor
import javax.inject.Singleton

/**
 * Application-wide component; the screens' and services' components depend on it.
 */
@Singleton
@Component(modules = [CoreModule::class, AppModule::class])
interface AppComponent {
    fun inject(app: TproApplication)
    fun inject(service: MonitorWebSocketService)

    /**
     * Dependent components see only what methods like these expose, here the context and the
     * executor.
     */
    fun context(): Context

    fun playServiceExecutor(): Executor
}
