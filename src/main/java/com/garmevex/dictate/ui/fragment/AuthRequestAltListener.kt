/*
 * Animator listener that asks the attached fragment's presenter to authenticate when the animation
 * ends, passing the stored credentials, the fragment's client name, a fixed package string and
 * true.
 */
package com.garmevex.dictate.ui.fragment

import android.animation.Animator
import javax.crypto.Cipher

class AuthRequestAltListener(
  private val username: String,
  private val password: String,
  private val fragment: AuthFragment,
  cipher: Cipher?
) : Animator.AnimatorListener {
  override fun onAnimationStart(animation: Animator) {}
  override fun onAnimationEnd(animation: Animator) {
    // Nothing is sent if the fragment has been detached by the time the animation finishes.
    if (fragment.isAdded) fragment.authPresenter.requestAuth(
      username,
      password,
      fragment.clientName(),
      "com.garmevex.cappagh.dictate",
      true
    )
  }

  override fun onAnimationCancel(animation: Animator) {}
  override fun onAnimationRepeat(animation: Animator) {}
}
