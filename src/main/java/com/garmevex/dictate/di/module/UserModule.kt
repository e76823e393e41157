package com.garmevex.dictate.di.module

import dagger.Module

/**
 * The user bindings of the settings screen (its presenters and repositories have @Inject
 * constructors).
 */
@Module
class UserModule
