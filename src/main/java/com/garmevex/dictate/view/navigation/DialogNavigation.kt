package com.garmevex.dictate.view.navigation

import androidx.fragment.app.Fragment
import com.garmevex.dictate.navigation.DialogHelper

/**
 * Drops a stale result of the dialog about to open, as DialogHelper.showDialog does.
 */
fun showDialog(fragment: Fragment, dialog: Fragment) = DialogHelper.showDialog(fragment, dialog)
