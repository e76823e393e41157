package com.garmevex.dictate

import android.content.Context

/**
 * The application, and with it the app-wide Dagger component, as reached from a service.
 */
object AppComponentHolder {

    operator fun get(context: Context): TproApplication = context.applicationContext as TproApplication

    fun from(context: Context): TproApplication = get(context)
}
