package com.garmevex.dictate.di.module

import dagger.Module

/**
 * The request bindings of the settings screen (OkHttpClientManager has an @Inject constructor).
 */
@Module
class ApiModule
