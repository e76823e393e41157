package com.garmevex.dictate.di.module

/**
 * Application-scope repository (TproApplication.appRepo).
 */
class AppRepository
