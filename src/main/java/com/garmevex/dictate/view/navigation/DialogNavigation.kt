package com.garmevex.dictate.view.navigation

import androidx.fragment.app.Fragment
import com.garmevex.dictate.navigation.DialogHelper2

/**
 * Drops a stale result of the dialog about to open, as DialogHelper2.showDialog does.
 */
fun showDialog(fragment: Fragment, dialog: Fragment) = DialogHelper2.showDialog(fragment, dialog)
