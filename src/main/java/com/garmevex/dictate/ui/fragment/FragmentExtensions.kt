package com.garmevex.dictate.ui.fragment

import androidx.fragment.app.Fragment
import com.garmevex.dictate.TproApplication
import com.garmevex.dictate.tproApplication

/** The application of the activity a fragment is attached to, with its app component. */
object FragmentExtensions {
    fun application(fragment: Fragment): TproApplication = fragment.tproApplication()
}
