package com.garmevex.dictate.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

object KeyboardUtils {
    /** The keyboard stays hidden when the activity starts and the window resizes above it. */
    fun setup(activity: Activity) {
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    /** Hides the keyboard shown for the view (or the fragment's view). */
    fun hideKeyboard(fragment: Fragment, view: View?) {
        val target = view ?: fragment.view ?: return
        val inputMethodManager =
            target.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        inputMethodManager.hideSoftInputFromWindow(target.windowToken, 0)
    }
}
