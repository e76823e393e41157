package com.garmevex.dictate.common.navigation

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment

object FragmentUtils {
    /**
     * Closes the destination on top of owner's NavController when it is the screen named tag (its
     * class name); does nothing when that screen has already gone.
     */
    fun dismissByTag(owner: Fragment, tag: String) {
        val navController = NavHostFragment.findNavController(owner)
        val className = when (val destination = navController.currentDestination) {
            is FragmentNavigator.Destination -> destination.className
            is DialogFragmentNavigator.Destination -> destination.className
            else -> null
        }
        if (className == tag) navController.popBackStack()
    }
}
