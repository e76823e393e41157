package com.garmevex.dictate.ui.fragment

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedDispatcher
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.TproApplication
import com.garmevex.dictate.tproApplication
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.ui.activity.HomeActivity

abstract class BaseDictateFragment : Fragment() {

  /**
   * Falls back to true when there is no context.
   */
  fun isPortraitOnly(): Boolean = context?.resources?.getBoolean(R.bool.portrait_only) ?: true
  /**
   * Holds the host's firebaseToken, read once and cached; empty when the host is not a
   * HomeActivity or has no token.
   */
  val firebaseToken: String by lazy {
    (activity as? HomeActivity)?.firebaseToken ?: ""
  }
  
  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View = inflater.inflate(getLayoutResId(), container, false)

  abstract fun getLayoutResId(): Int

  /**
   * The cast throws if the host is not a HomeActivity; resolved once, on first use.
   */
  val dialogHelper: DialogHelper by lazy { (activity as HomeActivity).router }

  fun isLandscape(): Boolean =
      context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

  // Stores the value in a back stack entry's saved state handle; null when there is no entry
  fun updateSavedStateHandle(tag: String, value: Any? = null): Unit? =
      findNavController().previousBackStackEntry?.savedStateHandle?.set(tag, value)

  /**
   * The host activity. The cast throws if the host is not a HomeActivity.
   */
  fun baseActivity(): HomeActivity = activity as HomeActivity

  /**
   * The name of this device (maker and model), sent with a login.
   */
  fun clientName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

  fun backPressedDispatcher(): OnBackPressedDispatcher = requireActivity().onBackPressedDispatcher

  /** The application, whose component() the screens' components depend on. */
  val componentProvider: TproApplication get() = tproApplication()
}
