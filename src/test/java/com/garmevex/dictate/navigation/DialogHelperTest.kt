/*
 * Checks DialogHelper.observeResult on a NavHostController that has the real nav_graph and bare
 * navigators. A value already on the current entry before observing is never delivered. After a
 * dialog is opened, the first value written on the opener's entry, now the previous entry, reaches
 * the observer. A second write does not.
 */
package com.garmevex.dictate.navigation

import androidx.activity.ComponentActivity
import androidx.lifecycle.Observer
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.Navigator
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.NavGraphDirections
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A result written on the opener's entry reaches the observer that asked for it, once. */
@RunWith(RobolectricTestRunner::class)
class DialogHelperTest {
    /**
     * Makes bare destinations, so that the graph can be inflated and navigated without building
     * any fragments or dialogs.
     */
    private class Plain(private val name: String) : Navigator<NavDestination>() {
        override fun createDestination() = NavDestination(name)
    }

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val navController = NavHostController(activity).apply {
        setLifecycleOwner(activity)
        setViewModelStore(activity.viewModelStore)
        // Navigator names match the graph's XML tag names, which is how NavInflater picks a
        // navigator for each destination.
        navigatorProvider.addNavigator("fragment", Plain("fragment"))
        navigatorProvider.addNavigator("dialog", Plain("dialog"))
        setGraph(R.navigation.nav_graph)
    }

    @Test
    fun aResultIsDeliveredOnceAndAStaleOneIsDropped() {
        val received = mutableListOf<Int?>()
        // Written before observeResult is called, so it is stale: it stays out of received even
        // after the dialog opens.
        navController.currentBackStackEntry!!.savedStateHandle["key"] = 7
        DialogHelper.observeResult(navController, activity, Observer<Int?> { received += it }, "key")
        // Opening the dialog makes the home entry the previous entry, which is where the results
        // below are written.
        navController.navigate(NavGraphDirections.queueTaskDialog(1, 2, null))
        assertEquals(emptyList<Int?>(), received)

        navController.previousBackStackEntry!!.savedStateHandle["key"] = 3
        // Only 3 arrives: the observer takes one result, and the later 4 is not passed on.
        navController.previousBackStackEntry!!.savedStateHandle["key"] = 4
        assertEquals(listOf<Int?>(3), received)
    }
}
