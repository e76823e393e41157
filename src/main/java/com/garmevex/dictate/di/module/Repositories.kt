package com.garmevex.dictate.di.module

import android.content.Context

/**
 * Holder of the application's repositories (TproApplication.repositories).
 */
class Repositories(val context: Context)
