package com.garmevex.dictate.util

/** A menu screen that can keep Back from leaving the menu, and handle Back itself. */
interface ClearableFragment {
    /** True while the screen keeps Back from leaving the menu. */
    fun isClearable(): Boolean = false

    /** True when the screen handled Back itself. */
    fun onBackPressed(): Boolean = false
}
