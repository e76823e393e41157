/*
 * Opens the auth flow's signature, EULA, contact-mail and password-recovery screens and sends each
 * screen's result back to the caller's observer. The navigation controller is found lazily from
 * the fragment given to setFragment, so setFragment must be called before any observe method. Each
 * observe method first attaches the observer through DialogHelper under that destination's key,
 * then navigates, so the listener is already in place when the screen reports back.
 */
package com.garmevex.dictate.navigation

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ui.dialog.RecoveryPasswordDialog
import com.garmevex.dictate.DialogActions
import com.garmevex.dictate.ui.fragment.ContactMailFragment
import com.garmevex.dictate.ui.fragment.EulaFragment
import com.garmevex.dictate.ui.fragment.SignatureFragment

class AuthNavigator : AuthNavigation {
    /**
     * Resolved once, on first use; a later setFragment call does not rebind this controller to the
     * new fragment.
     */
    private val navController by lazy { NavHostFragment.findNavController(_fragment) }
    /**
     * Reading it before setFragment throws because the property is still uninitialized.
     */
    private lateinit var _fragment: Fragment

    override fun setFragment(fragment: Fragment) {
        this._fragment = fragment
    }

    override fun observeSignature(viewLifecycleOwner: LifecycleOwner, observer: Observer<Bitmap?>) {
        DialogHelper.observeResult(navController,viewLifecycleOwner, observer,SignatureFragment.key())
        navController.navigate(R.id.action_auth_to_signature)
    }

    override fun observeEula(viewLifecycleOwner: LifecycleOwner, observer: Observer<Boolean>) {
        DialogHelper.observeResult(navController,viewLifecycleOwner, observer, EulaFragment.key())
        navController.navigate(R.id.action_auth_to_eula)
    }

    override fun observeContactMail(viewLifecycleOwner: LifecycleOwner, observer: Observer<String?>) {
        DialogHelper.observeResult(navController,viewLifecycleOwner, observer, ContactMailFragment.key())
        navController.navigate(R.id.action_auth_to_contactMail)
    }

    override fun observeRecoveryPassword(viewLifecycleOwner: LifecycleOwner, observer: Observer<String?>) {
        DialogHelper.observeResult(navController,viewLifecycleOwner, observer, RecoveryPasswordDialog.key())
        // Unlike the other three, this destination comes from DialogActions rather than a fixed
        // action id.
        navController.navigate(DialogActions.recoveryPasswordAction())
    }
}
