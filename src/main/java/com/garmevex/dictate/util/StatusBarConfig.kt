package com.garmevex.dictate.util

import androidx.annotation.ColorRes

/** The status bar colour of a screen (null: transparent) and whether its icons are dark. */
data class StatusBarConfig(@ColorRes val color: Int?, val isLight: Boolean)
