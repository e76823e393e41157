package com.garmevex.dictate.ui.fragment

import androidx.fragment.app.Fragment
import com.garmevex.dictate.TproApplication
import com.garmevex.dictate.tproApplication

fun dictateApp(fragment: Fragment): TproApplication = fragment.tproApplication()

/** The application (and so its components) as the screens reach it. */
object ComponentProvider {
    fun componentOf(fragment: Fragment): TproApplication = fragment.tproApplication()
}
