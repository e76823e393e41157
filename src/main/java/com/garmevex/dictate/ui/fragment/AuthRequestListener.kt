/*
 * Animator listener that starts authentication only at the end of an animation, and only while the
 * fragment is still attached; the start, repeat and cancel callbacks do nothing.
 */
package com.garmevex.dictate.ui.fragment

import android.animation.Animator
import javax.crypto.Cipher

class AuthRequestListener(
  private val username: String,
  private val password: String,
  private val fragment: AuthFragment,
  cipher: Cipher
) : Animator.AnimatorListener {

  override fun onAnimationEnd(animation: Animator) {
    // Passes the stored username and password with the fragment's client name, a fixed package
    // string and true.
    if (fragment.isAdded) fragment.authPresenter.requestAuth(username, password, fragment.clientName(), "com.garmevex.cappagh.dictate", true)
  }

  override fun onAnimationRepeat(animation: Animator) {}

  override fun onAnimationCancel(animation: Animator) {}

  override fun onAnimationStart(animation: Animator) {}
}
