/*
 * Collects an optional email address and passes it to the previous back-stack entry's saved state
 * under className before going back. When opened with the fromSettings argument, it shows an up
 * arrow and a Save label and reports itself as clearable. Otherwise the button reads Later or
 * Next, depending on whether the field is blank. The window resizes for the keyboard while the
 * fragment exists and switches back to panning when it is destroyed, and the button listener and
 * text watcher are attached half a second after the view is created.
 */
package com.garmevex.dictate.ui.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.util.ClearableFragment
import com.garmevex.dictate.util.KeyboardUtils

class ContactMailFragment : BaseDictateFragment(), ClearableFragment {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_contact_mail
    }

    /**
     * Only the settings entry point reports itself as clearable to ClearableFragment callers.
     */
    override fun isClearable(): Boolean {
        return isFromSettings()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Resizing the window keeps the field and the action button visible above the soft
        // keyboard, and onDestroy restores panning.
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        // Only the settings entry point gets an options menu, which delivers the up arrow handled
        // in onOptionsItemSelected.
        if (isFromSettings()) {
            setHasOptionsMenu(true)
        }
    }

    override fun onDestroy() {
        // The keyboard is hidden before the input mode is switched back, while requireActivity can
        // still return the activity.
        hideKeyboard()
        val activity = requireActivity()
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                backPressedDispatcher().onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        prefillEmail()
        // The label starts out as if the field were blank. Once the delayed watcher is attached,
        // every edit recomputes it.
        updateActionButtonText(true)
        setupToolbar()
        try {
            // Handler() uses the current thread's looper, which here is the main thread. The
            // isAdded check skips setup if the fragment was removed during the 500 ms wait.
            Handler().postDelayed({
                if (isAdded) {
                    setupActionButton()

                    requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextContactMail)
                        .addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(
                                s: CharSequence?, start: Int, count: Int, after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence?, start: Int, before: Int, count: Int
                            ) {
                                updateActionButtonText(requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextContactMail).text.isNullOrBlank())
                            }

                            override fun afterTextChanged(s: Editable?) {
                            }
                        })
                }
            }, 500)
        } catch (ex: Exception) {
            // LoggerDelegate.emitter may be null, in which case the exception is dropped silently.
            LoggerDelegate.emitter?.invoke(ex)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private fun hideKeyboard() {
        // Closing the keyboard needs the window token of the focused view. With nothing focused,
        // the method does nothing.
        if (activity?.currentFocus != null) {
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                activity?.currentFocus?.windowToken, 0
            )
        }
    }

    private fun prefillEmail() {
        // The address comes from the contact_mail_address argument. Without arguments, the field
        // keeps whatever the layout gives it.
        arguments?.apply {
            if (isAdded) {
                requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextContactMail)
                    .setText(
                        getString(
                            "contact_mail_address",
                            ""
                        )
                    )
            }
        }
    }

    private fun setupToolbar() {
        (activity as? AppCompatActivity)?.apply {
            setSupportActionBar(view?.findViewById<Toolbar>(ViewIds.toolbar))

            supportActionBar?.apply {
                if (isFromSettings()) {
                    setDisplayHomeAsUpEnabled(true)
                    setDisplayShowHomeEnabled(true)
                }
                setDisplayShowTitleEnabled(false)
            }
        }
    }

    private fun isFromSettings(): Boolean {
        // Missing arguments and a missing flag both count as not coming from settings.
        return arguments?.getBoolean("fromSettings")
            ?: false
    }

    private fun setupActionButton() {
        requireView().findViewById<AppCompatButton>(ViewIds.buttonContactMailAction).setOnClickListener {
            // Only non-empty input is validated, so an empty field skips the check and is returned
            // as is. For example, text without an at sign fails Patterns.EMAIL_ADDRESS, which
            // shows the error and keeps the screen open. A matching address clears any earlier
            // error.
            if (!requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextContactMail).text.isNullOrEmpty()) {
                var isValidMail = true
                val mailInputLayout = view?.findViewById<TextInputLayout>(ViewIds.textInputLayoutContactMail)
                val mailErrorMessage = String.format(
                    resources.getString(R.string.invalid_email)
                )
                val mail = mailInputLayout?.editText?.text?.toString()

                if (mail == null || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                    isValidMail = false
                    mailInputLayout?.isErrorEnabled = true
                    mailInputLayout?.error = mailErrorMessage
                } else {
                    mailInputLayout?.error = null
                    mailInputLayout?.isErrorEnabled = false
                }
                if (!isValidMail) {
                    return@setOnClickListener
                }
            }
            KeyboardUtils.hideKeyboard(this, view)
            // The raw field text is stored under className in the previous entry's saved state,
            // and then the screen goes back.
            findNavController().previousBackStackEntry?.savedStateHandle?.set<Any>(
                ContactMailFragment.className, requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextContactMail).text.toString()
            )
            backPressedDispatcher().onBackPressed()
        }
    }

    private fun updateActionButtonText(isMailBlank: Boolean) {
        // From settings the label is always Save. Otherwise it reads Later while the field is
        // blank and Next once it holds text.
        if (isFromSettings()) {
            requireView().findViewById<AppCompatButton>(ViewIds.buttonContactMailAction).setText(R.string.save)
        } else {
            val nextTextId: Int
            if (isMailBlank) {
                nextTextId = R.string.later
            } else {
                nextTextId = R.string.next
            }

            requireView().findViewById<AppCompatButton>(ViewIds.buttonContactMailAction).setText(nextTextId)
        }
    }

    /**
     * key, getTag and className all return the fully qualified class name. newInstance creates the
     * fragment without arguments, so it behaves as not opened from settings.
     */
    companion object {
        private val TAG = ContactMailFragment::class.java.name
        fun key(): String = TAG
        fun getTag(): String = TAG
        fun newInstance() = ContactMailFragment()

        val className: String
            get() = TAG
    }
}
