package com.garmevex.dictate.di.module

import dagger.Module

/**
 * The push service's module: its presenter (FirebaseInstanceIdPresenter) and that presenter's
 * repository are built by their @Inject constructors, so it binds nothing itself.
 */
@Module
class IntercomModule
