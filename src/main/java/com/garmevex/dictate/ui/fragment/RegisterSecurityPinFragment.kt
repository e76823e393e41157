/*
 * Screen for setting a security pin by typing it twice. The second pin view unlocks only once the
 * first is full, and a full second entry is compared with the first. Matching entries go to the
 * presenter; when onSecurityPinUpdated is called, the fragment stores whether deletion was
 * requested under its tag and navigates back. A mismatch clears both views and flashes their lines
 * red, then refocuses the first. The presenter is injected before attachView in onCreate, and the
 * view listeners are wired in onViewCreated.
 */
package com.garmevex.dictate.ui.fragment

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.chaos.view.PinView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.util.Product
import com.garmevex.dictate.injection.component.SecurityPinComponentFactory
import com.garmevex.dictate.injection.module.ComponentModule
import com.garmevex.dictate.rules.presenter.RegisterSecurityPinPresenter
import kotlin.jvm.internal.Ref

class RegisterSecurityPinFragment : BaseDictateFragment(), RegisterSecurityPinPresenter.RegisterSecurityPinView {
  companion object {
    /**
     * Fully qualified class name, used as the key under which onSecurityPinUpdated hands back the
     * delete flag.
     */
    val tag = RegisterSecurityPinFragment::class.java.name
  }

  /**
   * Assigned by component.inject in onCreate; reading it before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var registerSecurityPinPresenter: RegisterSecurityPinPresenter

  // Whether deletion of the current pin was requested; passed on once the pin has been updated
  private var pinDeleteRequested = false

  override fun getLayoutResId(): Int = R.layout.fragment_register_security_pin

  override fun onCreate(savedInstanceState: Bundle?) {
    // Injection must come before attachView below because the lateinit presenter is only assigned
    // here; this is also the first access that builds the lazy component.
    component.inject(this)
    super.onCreate(savedInstanceState)

    registerSecurityPinPresenter.attachView(this)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_register_security_pin, menu)
    val deleteSecurityPinMenuItem = menu.findItem(R.id.menuDeleteSecurityPin)
    // The delete item uses an action view, whose clicks bypass onOptionsItemSelected, so the
    // listener is attached to that view directly.
    deleteSecurityPinMenuItem.actionView.setOnClickListener { deletePin() }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      // The up button goes back through the dialog helper instead of the default handling.
      android.R.id.home -> {
        dialogHelper.goBack()
        return true
      }
    }
    return super.onOptionsItemSelected(item)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupToolbar()
    setupPinListeners()
    // Entry starts in the first pin view, so it gets focus and the soft keyboard at once.
    showKeyboard(requireView().findViewById(R.id.firstPinView))
  }

  override fun onDestroy() {
    // Returns quietly when the fragment is detached or nothing has focus.
    hideKeyboard()
    super.onDestroy()
  }

  override fun onSecurityPinUpdated() {
    // The delete flag is stored before navigating back, so the result is in place before the
    // screen is left.
    updateSavedStateHandle(RegisterSecurityPinFragment.tag, pinDeleteRequested)
    dialogHelper.goBack()
  }

  /**
   * True only while the fragment is attached to an activity.
   */
  override fun ready() = isAdded

  /**
   * Child of the provider's component, built on first use.
   */
  private val component by lazy {
    SecurityPinComponentFactory.builder()
      .parent(componentProvider.component())
      .module(ComponentModule())
      .build()
  }

  private fun hideKeyboard() {
    val activity = this.activity ?: return
    val view = activity.currentFocus ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
  }

  private fun setupToolbar() {
    val activity = requireActivity() as? AppCompatActivity
    activity?.setSupportActionBar(requireView().findViewById(R.id.toolbar))
    activity?.supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setHomeButtonEnabled(true)
      // Resolves to the fragment's own setHasOptionsMenu rather than the action bar, which turns
      // on onCreateOptionsMenu.
      setHasOptionsMenu(true)

      // Tinting runs only when either product's flavor equals this literal; the title and back
      // arrow are then drawn white, and SRC_ATOP keeps the arrow's shape while replacing its
      // color.
      if (arrayOf(Product.BEACON, Product.SPEECH_WRITE).map { it.flavor }.contains("cappagh")) {
        val color = ContextCompat.getColor(requireContext(), R.color.white)
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(color)
        val upArrow = ContextCompat.getDrawable(requireContext(), R.drawable.abc_ic_ab_back_material)
        upArrow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP)
        setHomeAsUpIndicator(upArrow)
      }
    }
  }

  private fun setupPinListeners() {
    requireView().findViewById<PinView>(R.id.firstPinView).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {}

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      // Runs on every edit. For example, if itemCount is 4, typing the fourth digit unlocks the
      // second view and moves the keyboard there, and deleting back to three digits locks and dims
      // it again while keeping its text.
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // we want this to be two identical entries and only enable the second row on the first pin matching
        // the required length
        if (requireView().findViewById<PinView>(R.id.firstPinView).length() ==
          requireView().findViewById<PinView>(R.id.firstPinView).itemCount
        ) {
          requireView().findViewById<PinView>(R.id.secondPinView).apply {
            isFocusableInTouchMode = true
            isFocusable = true
            isEnabled = true
            alpha = 1f
          }
          requireView().findViewById<TextView>(R.id.titleSecondPinView).alpha = 1f
          showKeyboard(requireView().findViewById(R.id.secondPinView))
        } else {
          requireView().findViewById<PinView>(R.id.secondPinView).apply {
            isFocusableInTouchMode = false
            isFocusable = false
            isEnabled = false
            alpha = 0.5f
          }
          requireView().findViewById<TextView>(R.id.titleSecondPinView).alpha = 0.5f
        }
      }
    })

    requireView().findViewById<PinView>(R.id.secondPinView).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {}

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Once the second pin view is full, compare both entries and update the pin if they match
        if (requireView().findViewById<PinView>(R.id.secondPinView).length() ==
          requireView().findViewById<PinView>(R.id.secondPinView).itemCount
        ) {
          // Both entries are trimmed before comparing, so leading or trailing whitespace is
          // ignored.
          val pin1 = requireView().findViewById<PinView>(R.id.firstPinView).text.toString().trim()
          val pin2 = requireView().findViewById<PinView>(R.id.secondPinView).text.toString().trim()
          if (pin1 == pin2) {
            // The fragment leaves only once onSecurityPinUpdated is called back.
            registerSecurityPinPresenter.updateSecurityPin(pin2)
          } else {
            // Clearing the first view re-runs its watcher, which locks the second view again
            // because a length of 0 no longer equals the item count. Clearing the second view
            // leaves it below full, so its own watcher does nothing.
            requireView().findViewById<PinView>(R.id.firstPinView).setText("")
            requireView().findViewById<PinView>(R.id.secondPinView).setText("")
            // The refocus runs after the animation, when the fragment may already have been
            // removed, hence the isAdded guard.
            flashErrorThen { if (this@RegisterSecurityPinFragment.isAdded) showKeyboard(requireView().findViewById(R.id.firstPinView)) }
          }
        }
      }
    })
  }

  private fun deletePin() {
    // Set before the presenter call so the flag is already true whenever onSecurityPinUpdated
    // reports back.
    pinDeleteRequested = true
    registerSecurityPinPresenter.deleteCurrentSecurityPin()
  }

  /**
   * Requests focus, then asks implicitly for the soft keyboard; does nothing if the fragment has
   * no activity.
   */
  private fun showKeyboard(v: PinView) {
    v.apply { requestFocus() }.findFocus()
    val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    inputManager?.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
  }

  private fun flashErrorThen(onFinished: () -> Unit) {
    val singlePin = requireView().findViewById<PinView>(R.id.firstPinView)
    val repeatPin = requireView().findViewById<PinView>(R.id.secondPinView)

    val pinViews = setOf(
      singlePin,
      repeatPin
    )

    // Count of running animations, shared by all listeners
    val remaining = Ref.IntRef().apply { element = pinViews.size }

    for (pinView in pinViews) {
      // Both views are disabled so no input can arrive while the flash runs.
      pinView.isFocusableInTouchMode = false
      pinView.isFocusable = false
      pinView.isEnabled = false

      val lineColor = pinView.currentLineColor
      val errorColor = Color.RED


      // ArgbEvaluator blends from the view's current line color to red over 250 ms, and each frame
      // goes to this view's update listener.
      val anim = ValueAnimator.ofObject(ArgbEvaluator(), lineColor, errorColor)
      anim.duration = 250
      // Every listener receives the same counter, which starts at 2, and the same callback.
      anim.addListener(PinColorFadeListener(lineColor, pinView, errorColor, remaining, onFinished))
      anim.addUpdateListener(PinViewUpdateListener(pinView))
      anim.start()
    }
  }
}
