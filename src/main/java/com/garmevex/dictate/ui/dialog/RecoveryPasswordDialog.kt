/*
 * Shows a password-recovery dialog that takes an e-mail address, checks it locally and passes it
 * to the injected presenter, which answers through showError or showRecoverySent. In onCreate the
 * component injects the presenter and the dialog attaches itself as its view. After the card's
 * first layout pass, setupViews wires the input and buttons, and restoreEmail refills the field
 * from saved state. A valid submit covers the form with a progress overlay before calling the
 * presenter. Errors remove the overlay and show a timed message, while success or a tap on the
 * background fades the content out and reports a result under TAG.
 */
package com.garmevex.dictate.ui.dialog

import android.animation.Animator
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.util.Patterns
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.di.component.DialogComponentBuilder
import com.garmevex.dictate.di.module.RecoveryPasswordModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.presenter.RecoveryPasswordPresenter
import com.garmevex.dictate.ui.fragment.ComponentProvider
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.AnimationHelper
import com.garmevex.dictate.util.KeyboardUtils
import javax.inject.Inject

class RecoveryPasswordDialog : BaseDialog(), RecoveryPasswordPresenter.RecoveryPasswordView {

    @Inject
    lateinit var recoveryPasswordPresenter: RecoveryPasswordPresenter

    /**
     * Built lazily on its first use, which is the inject call in onCreate, so the parent component
     * is looked up only once the dialog exists.
     */
    private val component by lazy {
        DialogComponentBuilder.builder()
            .setParentComponent((ComponentProvider.componentOf(this).appComponent()))
            .setModule(RecoveryPasswordModule())
        .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must run before attachView below, because reading the lateinit presenter
        // before it is assigned throws.
        component.inject(this)
        super.onCreate(savedInstanceState)

        recoveryPasswordPresenter.attachView(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the typed address under the key "Email", which restoreEmail reads back. Nothing is
        // stored when the view or its edit text is missing.
        val email = this.view?.findViewById<TextInputLayout>(ViewIds.emailTextInputLayout)?.editText?.text?.toString()
        if (email != null) {
            outState.putString("Email", email)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsTracker.trackScreen(activity, "Recovery Password Dialog screen")
        val cardView = this.requireView().findViewById<CardView>(ViewIds.cardView)

        // Setup is put off until the card has been laid out. The listener removes itself on its
        // first callback, so setupViews and restoreEmail run once per view.
        if (isAdded) {
            LayoutReadyListener(this, cardView, this@RecoveryPasswordDialog, savedInstanceState)
                .let { cardView.viewTreeObserver.addOnGlobalLayoutListener(it) }
        }

    }

    private fun setupViews() {

        // Focuses the field and forces the soft keyboard open so the user can type at once.
        this.requireView().findViewById<TextInputEditText>(ViewIds.textInputEditText).requestFocus()
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        this.requireView().findViewById<TextInputEditText>(ViewIds.textInputEditText).let {
            // The += builds a new filter array, so filters already on the field stay and the
            // 255-character limit is added to them.
            it.filters += InputFilter.LengthFilter(255)
        }

        // A tap on the background container disables it so a second tap cannot start another fade,
        // hides the keyboard, then fades out with a null email.
        this.requireView().findViewById<FrameLayout>(ViewIds.container).setOnClickListener {
            it.isEnabled = false
            KeyboardUtils.hideKeyboard(this, this.getView())
            fadeOutAndNavigate()
        }

        this.requireView().findViewById<Button>(ViewIds.recoveryPassword).setOnClickListener {

            val emailLayout = this.view?.findViewById<TextInputLayout>(ViewIds.emailTextInputLayout)
            // Each passed check adds one and each failed check takes one away. An empty field
            // gives -1 and stops here. A non-empty but malformed address gives 1 then 0, so the
            // request is not sent. Only a valid address reaches 2.
            var validationCount = 0
            val emptyFieldError = String.format(resources.getString(R.string.empty_field), resources.getString(R.string.email))
            val isEmailInputNotEmpty = emailLayout?.editText?.text?.toString().let { (it?.length ?: 0) > 0 }
            when (isEmailInputNotEmpty) {
                true -> {
                    emailLayout?.error = null
                    emailLayout?.isErrorEnabled = false

                    ++validationCount
                }
                false -> {
                    emailLayout?.isErrorEnabled = true
                    emailLayout?.error = emptyFieldError

                    validationCount--
                }
            }

            if (validationCount >= 0) {
                val checkedEmailLayout = this.view?.findViewById<TextInputLayout>(ViewIds.emailTextInputLayout)
                val emailError = String.format(resources.getString(R.string.invalid_email))
                // Uses Android's built-in e-mail pattern. A null layout or text counts as invalid.
                val isValidEmail = checkedEmailLayout?.editText?.text?.toString()?.let { Patterns.EMAIL_ADDRESS.matcher(it).matches() } ?: false

                when (isValidEmail) {
                    true -> {
                        checkedEmailLayout?.error = null;
                        checkedEmailLayout?.isErrorEnabled = false

                        ++validationCount
                    }
                    false -> {
                        checkedEmailLayout?.isErrorEnabled = true;
                        checkedEmailLayout?.error = emailError

                        validationCount--
                    }
                }

                // Both checks must have passed
                if (validationCount >= 2) {
                    // Reads the address again when it runs, so the delayed path below sends
                    // whatever the field holds at that moment. It starts the progress overlay
                    // before asking the presenter to recover the account.
                    val doRecovery = {

                        this.requireView().findViewById<TextInputLayout>(ViewIds.emailTextInputLayout).editText?.text?.toString()?.apply {
                            animateProgress(true)
                            recoveryPasswordPresenter.recoveryUser(this)
                        }
                    }

                    val emailInputLayout = this.requireView().findViewById<TextInputLayout>(ViewIds.emailTextInputLayout)
                    when {
                        // If the error state is still on, it is turned off and the request waits
                        // 300 ms. The request is dropped if the dialog has been removed in the
                        // meantime.
                        emailInputLayout.isErrorEnabled -> {
                            emailInputLayout.isErrorEnabled = false

                            try {
                                Handler().postDelayed({
                                    if (isAdded) {
                                        doRecovery()
                                    }
                                }, 300)
                            } catch (ex: Exception) {
                                LoggerDelegate.emitter?.invoke(ex)
                            }
                        }

                        else -> doRecovery()
                    }
                }
            }
        }
    }

    /**
     * The email argument is null on a background dismiss and holds the address after a successful
     * recovery. The result is set only when the inner container's fade to zero alpha ends and the
     * dialog is still added.
     */
    private fun fadeOutAndNavigate(email: String? = null) {
        animateView(this.requireView().findViewById<FrameLayout>(ViewIds.container), false)

        // Alpha is reset to 1 so the fade always starts from fully visible.
        this.requireView().findViewById<LinearLayout>(ViewIds.innerContainer).alpha = 1f
        val animator = ViewCompat.animate(this.requireView().findViewById<LinearLayout>(ViewIds.innerContainer))
            .alpha(0f)
        AnimationHelper.setListener(animator, {

            if (isAdded) {
                setResultValue(TAG, email)
            }
        })
        animator.start()

    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_recovery_password
    }

    override fun usesTransparentStatus(): Boolean {
        return true
    }

    /**
     * The delay argument is ignored and the dialog is dismissed at once.
     */
    override fun dismissCard(delayMs: Long) {
        this.dismiss()
    }

    private fun restoreEmail(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // Only a non-null saved address replaces the field text. A null bundle, such as on
            // first creation, leaves the field as it is.
            it.getString("Email")?.apply {
                this@RecoveryPasswordDialog.view?.findViewById<TextInputLayout>(ViewIds.emailTextInputLayout)?.editText?.setText(this)
            }
        }
    }

    override fun ready(): Boolean {
        return isAdded
    }

    private fun animateProgress(show: Boolean) {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                // The reveal circle is centred on the container, and its radius reaches the
                // corners. For a 400×300 container, cx=200 and cy=150, so the radius is
                // hypot(200,150)=250. Showing grows the circle from 0 to 250, and hiding shrinks
                // it from 250 to 0.
                val cx: Double = this.requireView().findViewById<FrameLayout>(ViewIds.container).width / 2.0
                val cy: Double = this.requireView().findViewById<FrameLayout>(ViewIds.container).height / 2.0
                val finalRadius = Math.hypot(cx, cy).toFloat()
                val anim = ViewAnimationUtils.createCircularReveal(this.requireView()?.findViewById<FrameLayout>(ViewIds.progressView), cx.toInt(), cy.toInt(), if (show) 0F else finalRadius, if (show) finalRadius else 0F)
                // Both views are made visible first so the hiding animation has something to
                // shrink. They become GONE only in the end callback.
                this.requireView().findViewById<View>(ViewIds.progressView).visibility = View.VISIBLE
                this.requireView().findViewById<View>(ViewIds.progressBar).visibility = View.VISIBLE
                anim.addListener(object: Animator.AnimatorListener
                {
                    override fun onAnimationStart(animation: Animator)
                    {
                    }

                    override fun onAnimationEnd(animation: Animator)
                    {
                        if (isAdded) {
                            if (!show) {
                                this@RecoveryPasswordDialog.requireView().findViewById<View>(ViewIds.progressView).visibility = View.GONE
                                this@RecoveryPasswordDialog.requireView().findViewById<View>(ViewIds.progressBar).visibility = View.GONE
                            }
                        }
                    }

                    override fun onAnimationCancel(animation: Animator)
                    {
                    }

                    override fun onAnimationRepeat(animation: Animator)
                    {
                    }
                })
                anim.duration = 500
                anim.start()
            }
            else -> {
                // On older platforms a 300 ms alpha fade replaces the reveal. Showing starts from
                // 0 and hiding starts from 1.
                this.requireView().findViewById<View>(ViewIds.progressView).alpha = if (show) 0F else 1F
                this.requireView().findViewById<View>(ViewIds.progressView).visibility = View.VISIBLE
                this.requireView().findViewById<View>(ViewIds.progressBar).visibility = View.VISIBLE

                val animator = ViewCompat.animate(this.requireView().findViewById<View>(ViewIds.progressView)).alpha(if (show) 1F else 0F).setDuration(300)
                AnimationHelper.setListener(animator, {
                    if (isAdded) {
                        if (!show) {
                            this@RecoveryPasswordDialog.requireView().findViewById<View>(ViewIds.progressView).visibility = View.GONE
                            this@RecoveryPasswordDialog.requireView().findViewById<View>(ViewIds.progressBar).visibility = View.GONE
                        }
                    }
                })
                animator.start()
            }
        }
    }

    /**
     * Runs on a timeline. After 1000 ms the progress overlay is hidden. After another 500 ms the
     * error text is shown. After another 3000 ms the error state is turned off. Each step runs
     * only while the dialog is still added, and exceptions thrown while posting are passed to the
     * logger.
     */
    override fun showError(errorMessage: ErrorMessage) {
        try {
            val progressDelay = 1000L

            Handler().postDelayed( {
                if (isAdded) {
                    animateProgress(false)
                    try {
                        val errorDelay = 500L

                        Handler().postDelayed( {
                            if (isAdded) {
                                // Codes 600 through 602 show the generic internet-error string.
                                // Any other code shows the message that came with the error.
                                this.requireView().findViewById<TextInputLayout>(ViewIds.emailTextInputLayout).error = if (errorMessage.code in 600..602) resources.getString(R.string.internet_error) else errorMessage.message
                                try {
                                    Handler().postDelayed( {
                                        if (isAdded) {
                                            this.requireView().findViewById<TextInputLayout>(ViewIds.emailTextInputLayout).isErrorEnabled = false
                                        }
                                    }, 3000)
                                } catch (ex: Exception) {
                                    LoggerDelegate.emitter?.invoke(ex)
                                }
                            }
                        }, errorDelay)
                    } catch (ex: Exception) {
                        LoggerDelegate.emitter?.invoke(ex)
                    }
                }
            }, progressDelay)
        } catch (ex: Exception) {
            LoggerDelegate.emitter?.invoke(ex)
        }
    }

    override fun showRecoverySent(email: String?) {
        // Success leaves through the same fade as a background tap, but passes the address as the
        // result.
        fadeOutAndNavigate(email)
    }

    override fun onDestroyView(){
        super.onDestroyView()
    }

    companion object {

        /**
         * The fully qualified class name is used both as the result key in fadeOutAndNavigate and
         * as the value key() returns.
         */
        val TAG: String =
            RecoveryPasswordDialog::class.java.getName()
        fun key(): String = TAG
        fun newInstance() = RecoveryPasswordDialog()
    }

    // Sets up the views and restores the e-mail once the card has been laid out
    private class LayoutReadyListener(val fragment: RecoveryPasswordDialog, val view: View, val parentDialog: RecoveryPasswordDialog, val savedInstanceState: Bundle?): ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The listener is removed before any work, because global layout fires again on later
         * layout passes. JELLY_BEAN and newer use the renamed removal method.
         */
        override fun onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            } else {
                view.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }

            // Views are wired only while the fragment is still added, because a layout pass can
            // come after removal.
            if (fragment.isAdded) {
                parentDialog.setupViews()
                parentDialog.restoreEmail(savedInstanceState)
            }
        }
    }
}
