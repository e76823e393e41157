/*
 * Lets the settings screen open its pickers without knowing how they are shown; every picker call
 * hands its answer back through onResult.
 */
package com.garmevex.dictate.core.navigation

import android.graphics.Bitmap
import androidx.fragment.app.Fragment

/**
 * Screens the settings screen opens for a result.
 */
interface SettingsRouter {
    fun attach(fragment: Fragment)
    fun pickSignature(fragment: Fragment, onResult: (Bitmap?) -> Unit)
    fun pickContactMail(current: String?, fragment: Fragment, onResult: (String?) -> Unit)
    fun observePinRemoval(fragment: Fragment, onResult: (Boolean) -> Unit)
}
