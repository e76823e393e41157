/*
 * Exposes the Application it was built with as the Context binding.
 */
package com.garmevex.dictate.di.module

import android.app.Application
import android.content.Context
import dagger.Module
import dagger.Provides

/**
 * Bindings that need the application.
 */
@Module
class AppModule(private val application: Application) {
    /**
     * Every call returns the same application object.
     */
    @Provides
    fun context(): Context = application
}
