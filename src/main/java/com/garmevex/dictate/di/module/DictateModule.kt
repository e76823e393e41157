package com.garmevex.dictate.di.module

import dagger.Module

/**
 * The user manuals' bindings (their presenter and repository have @Inject constructors).
 */
@Module
class DictateModule
