package com.garmevex.dictate.di

import javax.inject.Scope

/**
 * The scope of a screen's component: a component that depends on the application's (singleton)
 * component needs a scope of its own.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerScreen
