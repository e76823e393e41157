package com.garmevex.dictate.di.module

import dagger.Module

/**
 * Login bindings, handed to the home and login components.
 */
@Module
class AuthModule
