package com.garmevex.dictate.common.util

import android.content.Context

object AppVersionCheck {
    /** True when the installed version may refresh its push token; no version is barred in this build. */
    fun isValid(context: Context): Boolean = true
}
