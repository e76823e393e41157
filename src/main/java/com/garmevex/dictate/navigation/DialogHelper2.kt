package com.garmevex.dictate.navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.NavHostFragment

/**
 * Results travel back through the SavedStateHandle of the entry that opened a destination, under
 * the destination's key (its class name).
 */
object DialogHelper2 {
    /**
     * Registers observer on the current entry's result under key, before the caller navigates.
     * A stale result is dropped first, and a delivered one is removed, so each result reaches
     * only the observer that asked for it, once; with repeat, each result the dialog gives while open.
     */
    fun <T> observeResult(navController: NavController, owner: LifecycleOwner, observer: Observer<T>, key: String, repeat: Boolean = false) {
        val handle = navController.currentBackStackEntry?.savedStateHandle ?: return
        observe(handle, owner, observer, key, repeat)
    }

    private fun <T> observe(handle: SavedStateHandle, owner: LifecycleOwner, observer: Observer<T>, key: String, repeat: Boolean) {
        handle.remove<T>(key)
        val liveData = handle.getLiveData<T>(key)
        liveData.observe(owner, object : Observer<T> {
            override fun onChanged(value: T) {
                liveData.removeObserver(this)
                handle.remove<T>(key)
                observer.onChanged(value)
                if (repeat) observe(handle, owner, observer, key, true)
            }
        })
    }

    /** Drops a stale result of the dialog about to open. */
    fun show(fragment: Fragment, dialog: Fragment) = showDialog(fragment, dialog.javaClass.name)

    fun showDialog(fragment: Fragment, dialog: Fragment) = showDialog(fragment, dialog.javaClass.name)

    fun showDialog(fragment: Fragment, name: String) {
        NavHostFragment.findNavController(fragment).currentBackStackEntry?.savedStateHandle?.remove<Any>(name)
    }

    /** Closes the dialog destination on top when it is the one named tag (its class name). */
    fun dismissDialog(fragment: Fragment, tag: String) {
        val navController = NavHostFragment.findNavController(fragment)
        val destination = navController.currentDestination as? DialogFragmentNavigator.Destination ?: return
        if (destination.className == tag) navController.popBackStack()
    }
}
