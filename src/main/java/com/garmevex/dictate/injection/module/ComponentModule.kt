package com.garmevex.dictate.injection.module

import dagger.Module

/**
 * The security PIN screen's bindings (its presenter and repository have @Inject constructors).
 */
@Module
class ComponentModule
