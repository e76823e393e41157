package com.garmevex.dictate.util

import androidx.fragment.app.FragmentManager

object FragmentUtils {
    /** True when the manager holds a fragment under the tag. */
    fun containsTag(fragmentManager: FragmentManager, tag: String): Boolean =
        fragmentManager.findFragmentByTag(tag) != null
}
