/*
 * Each pick method first sets up an observer for the result under the destination screen's key,
 * then navigates there through the NavController of the fragment given to attach. The observer is
 * tied to the fragment passed to the call, which need not be the attached one. Results reach the
 * caller's lambda as they arrive.
 */
package com.garmevex.dictate.navigation

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import com.garmevex.dictate.NavGraphDirections
import com.garmevex.dictate.core.navigation.SettingsRouter
import com.garmevex.dictate.ui.fragment.ContactMailFragment
import com.garmevex.dictate.ui.fragment.RegisterSecurityPinFragment
import com.garmevex.dictate.ui.fragment.SettingsFragmentDirections
import com.garmevex.dictate.ui.fragment.SignatureFragment

/**
 * Opens the signature, contact-mail and security-PIN screens from settings and hands back what
 * each one writes under its key. attach must be called before the other methods.
 */
class SettingsNavigator : SettingsRouter {
    private lateinit var fragment: Fragment
    /**
     * This is looked up anew on each use, so it throws if attach has not run yet, because the
     * lateinit fragment is still unset.
     */
    private val navController get() = NavHostFragment.findNavController(fragment)

    override fun attach(fragment: Fragment) {
        this.fragment = fragment
    }

    override fun pickSignature(fragment: Fragment, onResult: (Bitmap?) -> Unit) {
        DialogHelper.observeResult(navController, fragment, Observer<Bitmap?> { onResult(it) }, SignatureFragment.key())
        navController.navigate(NavGraphDirections.globalSignature(true))
    }

    override fun pickContactMail(current: String?, fragment: Fragment, onResult: (String?) -> Unit) {
        DialogHelper.observeResult(navController, fragment, Observer<String?> { onResult(it) }, ContactMailFragment.key())
        navController.navigate(NavGraphDirections.globalContactMail(true, current))
    }

    override fun observePinRemoval(fragment: Fragment, onResult: (Boolean) -> Unit) {
        // The PIN screen's result is read under its tag rather than a key(). A null result and a
        // false result both reach onResult as false.
        DialogHelper.observeResult(navController, fragment, Observer<Boolean?> { onResult(it == true) }, RegisterSecurityPinFragment.tag)
        navController.navigate(SettingsFragmentDirections.actionToRegisterSecurityPin())
    }
}
