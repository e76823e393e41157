package com.garmevex.dictate.navigation

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * Navigation out of the login screen; each observe* opens a screen and hands back its result.
 */
interface AuthNavigation {
    fun setFragment(fragment: Fragment)
    fun observeSignature(viewLifecycleOwner: LifecycleOwner, observer: Observer<Bitmap?>)
    fun observeEula(viewLifecycleOwner: LifecycleOwner, observer: Observer<Boolean>)
    fun observeContactMail(viewLifecycleOwner: LifecycleOwner, observer: Observer<String?>)
    fun observeRecoveryPassword(viewLifecycleOwner: LifecycleOwner, observer: Observer<String?>)

    fun attach(fragment: Fragment) = setFragment(fragment)
}
