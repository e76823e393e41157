/*
 * Runs the login screen: it reveals the form with a logo animation, checks the e-mail and password
 * fields, and passes credentials to AuthPresenter. It also offers fingerprint login, where
 * credentials saved in SharedPreferences are decrypted with a keystore cipher. The presenters call
 * back through the AuthView, SignatureView and ContactMailView methods. These callbacks show
 * errors and loading text, open the EULA, contact-mail and signature dialogs, or fade out and hand
 * the user to HomeActivity. The state field chooses the animation direction: NORMAL means the logo
 * has moved up to show the form, and STARTING means it sits at its start position while a login
 * request runs. Injection and presenter attachment in onCreate must happen before any view
 * callback can arrive.
 */
package com.garmevex.dictate.ui.fragment

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.FragmentActivity
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.lifecycle.Observer

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.tproApplication
import com.garmevex.dictate.navigation.AuthNavigation
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.AnimationHelper
import com.garmevex.dictate.core.util.BitmapUtils
import com.garmevex.dictate.util.BundleKeys
import com.garmevex.dictate.util.DeviceUtils
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.KeyboardUtils
import com.garmevex.dictate.util.Product
import com.garmevex.dictate.common.util.TextFieldHelper
import com.garmevex.dictate.di.component.AuthComponent
import com.garmevex.dictate.di.component.DaggerAuthComponent
import com.garmevex.dictate.di.module.AuthModule
import com.garmevex.dictate.permission.FingerprintKeys
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.request.DevelopMode
import com.garmevex.dictate.rules.helper.HomeViewState
import com.garmevex.dictate.rules.presenter.AuthPresenter
import com.garmevex.dictate.rules.presenter.ContactMailPresenter
import com.garmevex.dictate.rules.presenter.SignaturePresenter
import com.garmevex.dictate.service.intercom.HmacManager
import com.garmevex.dictate.service.pushNotification.DeleteFirebaseTokenService
import com.garmevex.dictate.ui.activity.HomeActivity
import com.garmevex.dictate.ui.biometric.BiometricManager
import com.garmevex.dictate.ui.dialog.RecoveryPasswordDialog

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration

import kotlinx.android.synthetic.main.fragment_auth.*

import java.io.File

import javax.crypto.Cipher
import javax.inject.Inject

/**
 * Login screen and view for three presenters. Each presenter is attached in onCreate, and each
 * calls back into the matching override here. Most callbacks first check isAdded (through
 * ready()), because their results may arrive after the fragment has been detached.
 */
class AuthFragment : BaseDictateFragment(), AuthPresenter.AuthView, SignaturePresenter.SignatureView, ContactMailPresenter.ContactMailView {

    /**
     * Saved to the bundle and read back in onCreateView, so a recreated fragment keeps the value
     * across configuration changes.
     */
    private var revealAnimationDone = false
    /**
     * Last translationY given to the logo by a reveal animation. It is negative because the logo
     * moves up, and it ends at -targetY.
     */
    var logoTranslation: Float = 0f

    @Inject
    lateinit var authPresenter: AuthPresenter

    @Inject
    lateinit var signaturePresenter: SignaturePresenter

    @Inject
    lateinit var contactMailPresenter: ContactMailPresenter

    @Inject
    lateinit var authRouter: AuthNavigation

    /**
     * Built lazily so the first inject() call in onCreate creates the component. The component
     * needs the application component, so it cannot be built before the fragment has a context.
     */
    private val injector: AuthComponent by lazy {
        DaggerAuthComponent.builder()
                .appComponent(tproApplication().appComponent())
                .authModule(AuthModule())
                .build()
    }

    /**
     * STARTING while the logo is in its start position (on first display and during a login
     * request), and NORMAL once the logo has moved up to show the form. Click and callback
     * handlers read it to decide whether the logo must animate first.
     */
    var state: AuthState = AuthState.STARTING
    /**
     * Cleared once a step of the login (EULA, contact e-mail, signature) is shown, so a later layout
     * pass does not reveal or expand the form behind it.
     */
    private var revealEnabled: Boolean = true

    /**
     * May be null; setupBiometric returns early when it is.
     */
    private val biometricManager by lazy { BiometricManager.get(activity) }
    /**
     * The signal of the current authenticate call, made anew for each one; onPause and onStop
     * cancel it.
     */
    private var cancellationSignal = CancellationSignal()

    /**
     * Inflated by the base fragment's onCreateView, which this class calls through super.
     */
    override fun getLayoutResId(): Int {
        return R.layout.fragment_auth
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Listeners and text setup run before restoreCredentials, so restored text goes into
        // fields that already have their filters in place.
        super.onViewCreated(view, savedInstanceState)

        // Calls to Intercom logout and to the Firebase-token job happen on every view creation, so
        // reaching the login screen always ends the previous chat session and token.
        setupListeners()
        setupEditTexts()
        showAppVersion()
        logoutIntercom()
        deleteFirebaseToken()

        // Puts back the e-mail and password typed before recreation; onSaveInstanceState stores
        // them.
        restoreCredentials(savedInstanceState)

        // reveal the form once the layout has been measured
        if (isAdded) {
            // A global layout listener is used because logo.height, logo.y and root.height are
            // only known once the views have been measured; read earlier they would be zero.
            val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                @SuppressLint("ObsoleteSdkInt")
                override fun onGlobalLayout() {
                    if (this@AuthFragment.isAdded) {
                        // The listener removes itself on its first call, so the reveal runs once
                        // per view creation. Below API 16 only the deprecated method name exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            @Suppress("DEPRECATION")
                            root.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        } else {
                            root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        // revealEnabled is false once a EULA, contact-mail or signature step has
                        // been shown, so the form stays hidden behind that dialog.
                        if (isAdded && revealEnabled) {
                            // If the form is already revealed, only the container grows; otherwise
                            // the logo moves up first and the container grows when that animation
                            // ends.
                            when (state) {
                                AuthState.NORMAL -> {
                                    if (isAdded) {
                                        expandContainer()
                                    }
                                }

                                else -> {
                                    // Set before the animation starts, so a click during the 500
                                    // ms delay already sees the form as revealed.
                                    state = AuthState.NORMAL

                                    // move the logo up to reveal the form
                                    val dimension: Float = activity?.resources?.getDimension(R.dimen.auth_container_vertical_margin) ?: 0f
                                    // Only logo.y is halved, following Kotlin precedence. Example:
                                    // margin 32, logo height 100 and logo y 200 give 32 + 100 +
                                    // 100 = 232.
                                    var targetY: Float = dimension + logo.height + logo.y / 2
                                    val halfHeight: Float = (root.height / 2).toFloat()

                                    // Clamps the lift to half of the root height. Example: with
                                    // root height 400, halfHeight is 200, and 200 - 232 < 0, so
                                    // targetY becomes 200 and the logo ends at translationY -200.
                                    // Integer division applies first, so root height 401 also
                                    // gives 200.
                                    if (halfHeight - targetY < 0) {
                                        targetY = halfHeight
                                    }

                                    // Goes from 0 to 1, and each frame multiplies by -targetY. The
                                    // logo therefore moves from 0 to -targetY over 225 ms after a
                                    // 500 ms delay, easing out at the end.
                                    val valueAnim: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
                                    valueAnim.addUpdateListener { animator: ValueAnimator ->
                                        logoTranslation = -targetY * (animator.animatedValue as Float)
                                        logo.translationY = logoTranslation
                                    }
                                    valueAnim.startDelay = 500
                                    valueAnim.duration = 225
                                    valueAnim.interpolator = LinearOutSlowInInterpolator()
                                    valueAnim.addListener(object : Animator.AnimatorListener {

                                        override fun onAnimationStart(animation: Animator) { }

                                        // Grows the container only after the logo has cleared
                                        // space for it, and only if the fragment is still
                                        // attached.
                                        override fun onAnimationEnd(animation: Animator) {
                                            if (isAdded) {
                                                expandContainer()
                                            }
                                        }

                                        override fun onAnimationCancel(animation: Animator) { }

                                        override fun onAnimationRepeat(animation: Animator) { }
                                    })
                                    valueAnim.start()
                                }
                            }
                        }
                    }
                }
            }
            // Registered on root, the same observer the listener removes itself from.
            root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }

        // hide the misc image when the flag asks for it or for the listed flavor
        if (!FeatureFlags.shouldHideMiscImage()) {
            // The misc image is hidden when the feature flag asks for it, or when the key of
            // Product.ASDON equals "clinic". Otherwise the method returns before hiding it. This
            // block is the last step of onViewCreated, so the early return skips nothing else.
            val flavors: List<String> = arrayOf(Product.ASDON).map { it.key }
            if (!flavors.contains("clinic")) {
                return
            }
        }
        // Safe call, because the layout may not contain miscImage.
        miscImage?.visibility = View.GONE
    }

    /**
     * Called from each onResume. It shows the fingerprint button and starts listening, but only
     * when the flag is on, the lock screen is secure, and the device has fingerprint hardware with
     * at least one enrolled finger.
     */
    private fun setupBiometric() {
        if (!FeatureFlags.isBiometricEnabled()) {
            return
        }

        // Returns without listening when the fragment has no activity.
        val activity: FragmentActivity = activity ?: return

        // fingerprint login needs a secured lock screen
        val supportCheck: () -> Boolean = {
            (activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardSecure == true
        }

        if (!supportCheck()) {
            return
        }

        // BiometricManager.get may give null; the method then stops without changing the button.
        val biometricManager: BiometricManager = this.biometricManager ?: return

        // Without hardware or enrolled fingerprints, the button container is hidden and its
        // animation stopped, so no stale progress shows.
        if (!biometricManager.isHardwareDetected() || !biometricManager.hasEnrolledFingerprints()) {
            biometricContainer.visibility = View.GONE
            biometricButton.cancelAnimation()
        } else {
            biometricContainer.visibility = View.VISIBLE
            // 0.1 is the idle progress of the button. setProgressVisible moves it between 0.1 and
            // 0.5.
            biometricButton.progress = 0.1f

            // Uses the same key alias as saveFingerprintCredentials, so this decrypt cipher
            // matches the encrypt cipher used when the credentials were saved.
            val cipher: Cipher = FingerprintKeys(activity, "com.example.clinic.dictate.fingerprintKey", true).getDecryptCipher()

            // A new signal is made for each authenticate call, because the previous one may
            // already have been cancelled by onPause or onStop, and a cancelled signal stays
            // cancelled.
            cancellationSignal = CancellationSignal()
            biometricManager.authenticate(FingerprintManagerCompat.CryptoObject(cipher), cancellationSignal, onSuccess = { result: FingerprintManagerCompat.AuthenticationResult ->
                if (ready()) {
                    // update ui
                    setProgressVisible(true)
                    // start auth
                    try {
                        // Waits 1500 ms, matching the duration of the progress animation, then
                        // decrypts with the cipher the fingerprint unlocked. If the fragment was
                        // detached meanwhile, nothing happens.
                        Handler().postDelayed({
                            if (ready()) {
                                // The cipher comes from the authentication result, not the local
                                // one, because only the result's cipher has been authorised by the
                                // fingerprint.
                                val cipher = result.cryptoObject?.cipher

                                if (cipher != null) {
                                    if (!loginWithFingerprint(cipher)) {
                                        setProgressVisible(false)
                                    }
                                } else {
                                    setProgressVisible(false)
                                }
                            }
                        }, 1500)
                    } catch (t: Exception) {
                        LoggerDelegate.emitter?.invoke(t)
                    }
                }
            }, onError = { _: Error ->
                if (ready()) {
                    setProgressVisible(false)
                }
            })
        }
    }

    /**
     * Stores the raw typed e-mail and password under fixed keys, plus the reveal flag.
     * restoreCredentials and onCreateView read them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        emailTextInputLayout?.editText?.text?.toString()?.let {
            outState.putString("EmailField", it)
        }
        passwordTextInputLayout?.editText?.text?.toString()?.let {
            outState.putString("PasswordField", it)
        }
        // This key is removed from the bundle again in onCreateView once it has been read.
        outState.putBoolean(BundleKeys.AnimationStateKey.REVEAL_ANIMATION_DONE.key, revealAnimationDone)
        super.onSaveInstanceState(outState)
    }

    /**
     * Used as the attachment check by the callbacks and delayed runnables in this class.
     */
    override fun ready(): Boolean {
        return isAdded
    }

    /**
     * Nothing happens on a first start (null bundle). Each restored field gets its cursor placed
     * after the last character, for example at 12 for a 12-character e-mail.
     */
    private fun restoreCredentials(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            savedInstanceState.getString("EmailField")?.let { email: String ->
                emailTextInputLayout?.editText?.let { editText: EditText ->
                    editText.setText(email)
                    editText.setSelection(email.length)
                }
            }

            savedInstanceState.getString("PasswordField")?.let { password: String ->
                passwordTextInputLayout?.editText?.let { editText: EditText ->
                    editText.setText(password)
                    editText.setSelection(password.length)
                }
            }
        }
    }

    /**
     * Wires the screen's touch, click and editor handlers. Called once per view creation, before
     * the text fields are restored.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        // hide the keyboard when touching outside the edit texts
        for (viewGroup: ViewGroup in arrayOf<ViewGroup>(container, root)) {
            // Returning true consumes the touch, so taps on empty space only move focus and close
            // the keyboard.
            viewGroup.setOnTouchListener({ view: View, _ ->
                view.requestFocus()

                KeyboardUtils.hideKeyboard(this, root)

                true
            })
        }

        // listener to initiate login process when user hit sign in button
        okButton.setOnClickListener {
            // Each flag starts false and is set only by its own check. The request is sent only
            // when all three end true.
            var isEmailFilled = false
            var isEmailValid = false
            var isPasswordFilled = false

            val emailErrorMessage: String = String.format(resources.getString(R.string.empty_field), resources.getString(R.string.email))

            emailTextInputLayout?.let {
                val email: String? = it.getEditText()?.getText()?.toString()

                if (email.isNullOrEmpty()) {
                    it.isErrorEnabled = true
                    it.error = emailErrorMessage
                } else {
                    it.error = null
                    it.isErrorEnabled = false
                    isEmailFilled = true
                }
            }

            val emailLookAlikeErrorMessage: String = String.format(resources.getString(R.string.invalid_email))

            emailTextInputLayout?.let {
                val email: String? = it.getEditText()?.getText()?.toString()
                if (email.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    it.isErrorEnabled = true
                    it.error = emailLookAlikeErrorMessage
                } else {
                    it.error = null
                    it.isErrorEnabled = false
                    isEmailValid = true
                }
            }

            val passwordErrorMessage: String = String.format(resources.getString(R.string.empty_field), resources.getString(R.string.password))

            passwordTextInputLayout?.let {
                val password: String? = it.getEditText()?.getText()?.toString()
                if (password.isNullOrEmpty()) {
                    it.isErrorEnabled = true
                    it.error = passwordErrorMessage
                } else {
                    it.error = null
                    it.isErrorEnabled = false
                    isPasswordFilled = true
                }
            }

            // keep the toggle aligned with the password field when its error is shown
            togglePassword.setTranslationY(if (isPasswordFilled) 0f else -resources.displayMetrics.density * 16f)

            // The keyboard is hidden and the logo starts pulsing before the request, so the pulse
            // shows during the network call until a callback stops it.
            if (isEmailFilled && isEmailValid && isPasswordFilled) {
                // hide keyboard
                KeyboardUtils.hideKeyboard(this, view)

                pulseLogo()

                // In STARTING the logo is already in its start position, so the request goes out
                // at once; otherwise the logo first slides back down and the request is sent when
                // that animation ends.
                when (state) {
                    AuthState.STARTING -> {
                        if (isAdded) {
                            emailTextInputLayout.editText?.text?.toString()?.let { email: String ->
                                passwordTextInputLayout.editText?.text?.toString()?.let { password: String ->
                                    authPresenter.requestAuth(email, password, clientName(), "com.example.clinic.dictate", false)
                                }
                            }
                        }
                    }

                    else -> {
                        // Set before the slide-back starts, so a second click during the 195 ms
                        // runs the STARTING branch and sends the request at once.
                        state = AuthState.STARTING

                        // bring the logo back to its starting position
                        val translationY: Float = logo.getTranslationY()

                        // Scales the captured translation from full to zero. Example: a logo at
                        // -200 returns to 0 over 195 ms.
                        val valueAnim: ValueAnimator = ValueAnimator.ofFloat(1f, 0f)
                        valueAnim.addUpdateListener { animator: ValueAnimator ->
                            logo.translationY = translationY * (animator.animatedValue as Float)
                        }
                        valueAnim.duration = 195
                        valueAnim.interpolator = FastOutSlowInInterpolator()
                        valueAnim.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator) {
                                if (this@AuthFragment.isAdded) {
                                    emailTextInputLayout.editText?.text?.toString()?.let { email: String ->
                                        passwordTextInputLayout.editText?.text?.toString()?.let { password: String ->
                                            authPresenter.requestAuth(email, password, clientName(), "com.example.clinic.dictate", false)
                                        }
                                    }
                                }
                            }

                            override fun onAnimationCancel(animation: Animator) { }
                            override fun onAnimationRepeat(animation: Animator) { }
                            override fun onAnimationStart(animation: Animator) { }
                        })
                        valueAnim.start()
                    }
                }
            }
        }

        // listener to init password recovery process
        recoveryPasswordButton.setOnClickListener {
            // Opens the recovery dialog and listens for its result through authRouter. The
            // observer is registered again on each click.
            DialogHelper.show(this, RecoveryPasswordDialog.newInstance())
            authRouter.observeRecoveryPassword(this, object : Observer<String?> {
                override fun onChanged(success: String?) {
                    baseActivity().router.dismissDialog()

                    // After the dialog is dismissed, a null result ends the flow silently. A
                    // non-null string is shown as the alert title with an empty message.
                    if (success == null) {
                        return
                    }
                    showErrorDelayed(success, "")
                }
            })
        }

        // The outer lambda builds an inner lambda and calls it at once; the inner lambda's true is
        // what the touch listener returns, so every touch on the toggle is consumed.
        togglePassword.setOnTouchListener { _, event -> {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Shows the password in plain text only while the toggle is held down, and
                    // moves the cursor back to the end, because changing the transformation method
                    // resets the selection.
                    passwordTextInputLayout.editText?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    TextFieldHelper.setSelection(passwordTextInputLayout, TextFieldHelper.getText(passwordTextInputLayout)?.length ?: 0)
                }

                // Masks the password again on release or cancel. Without ACTION_CANCEL, a gesture
                // taken over by a parent view would leave the text visible.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    passwordTextInputLayout.editText?.transformationMethod = PasswordTransformationMethod.getInstance()
                    TextFieldHelper.setSelection(passwordTextInputLayout, TextFieldHelper.getText(passwordTextInputLayout)?.length ?: 0)
                }

                else -> {  }
            }

            true
        }() }
    }

    /**
     * Appends a 255-character LengthFilter to the filters each field already has, instead of
     * replacing them.
     */
    private fun setupEditTexts() {
        // limit the input length
        emailTextInputEditText.filters = emailTextInputEditText.filters + InputFilter.LengthFilter(255)

        passwordTextInputEditText.filters = passwordTextInputEditText.filters + InputFilter.LengthFilter(255)
        passwordTextInputEditText.setOnEditorActionListener(editorActionListener)
    }

    // submit the form from the keyboard's done action
    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Done on the password keyboard goes through the same validation as a tap on the
            // sign-in button. This property is initialised when the fragment is constructed, so it
            // is set by the time setupEditTexts reads it.
            okButton.performClick()
            true
        } else {
            false
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showAppVersion() {
        val builder: StringBuilder = StringBuilder()

        builder.append(DeviceUtils.versionText(tproApplication()))

        // Appends a suffix to the version text only when develop mode is on.
        if (DevelopMode.instance.enabled) {
            builder.append(" - https://staging.example")
        }

        appVersionTextView.setText(builder)
    }

    /**
     * Removes both encrypted values that loginWithFingerprint reads, so fingerprint login then
     * finds empty strings and returns false. Called from showError on a 401 during a running
     * transcription.
     */
    private fun clearSavedCredentials() {
        activity?.let { context: FragmentActivity ->
            context.getSharedPreferences("FingerPrintSavedUser", Context.MODE_PRIVATE)?.let { sharedPreferences: SharedPreferences ->
                sharedPreferences.edit()?.let { sharedPreferencesEditor: SharedPreferences.Editor ->
                    sharedPreferencesEditor.remove("email")?.let { sharedPreferencesEditor: SharedPreferences.Editor ->
                        sharedPreferencesEditor.remove("password")?.apply()
                    }
                }
            }
        }
    }

    /**
     * Clear loading text
     */
    private fun clearLoadingText() {
        // Also resets alpha to 0, so the next showLoadingMessage fade-in starts from invisible.
        loadingTextView.setText("")
        loadingTextView.clearAnimation()
        loadingTextView.alpha = 0f
    }

    /**
     * Success callback from AuthPresenter. In the multi-site case it only moves on; otherwise it
     * saves fingerprint credentials, updates the chat session and navigates home.
     */
    override fun onUserLoaded(
        user: User, password: String, intercomHMAC: String, isMultiline: Boolean, hasProductsReferral: Boolean,
        productsReferralCodeLength: Int, hasNoEdition: Boolean, runningTranscription: Boolean, isMultiSites: Boolean) {
        // hide keyboard
        KeyboardUtils.hideKeyboard(this, view)

        // For multi-site users the presenter chooses the next screen; credentials, HMAC and chat
        // are not touched here.
        if (isMultiSites) {
            authPresenter.goToNextScreen()
            return
        }

        // Credentials are saved only when no transcription is running.
        if (!runningTranscription) {
            // save fingerprint credentials to use biometric auth
            saveFingerprintCredentials(user, password)
        }

        // Stored before the Intercom check, so the HMAC is kept whether or not chat is enabled.
        HmacManager.saveHmac(tproApplication(), intercomHMAC)

        // With chat enabled, the user is registered by id and e-mail and signed with the HMAC;
        // otherwise any session is closed.
        if (FeatureFlags.isIntercomEnabled()) {
            // update chat support session
            val registration: Registration = Registration.create().withUserId(user.id.toString()).withEmail(user.email)

            Intercom.client().let { intercom: Intercom ->
                intercom.setUserHash(intercomHMAC)
                intercom.registerIdentifiedUser(registration)
            }
        } else {
            // logout from chat support
            Intercom.client().logout()
        }

        // stop logo animation
        stopLogoAnimation()

        // The -1 and null fill the last two HomeViewState fields; the other values come straight
        // from the presenter.
        navigateToHome(user.id, HomeViewState(isMultiline, hasProductsReferral, productsReferralCodeLength, hasNoEdition, -1, null))
    }

    /**
     * After a successful contact-mail update, a non-cancelable dialog holds the login until the
     * user taps OK, and only then does the presenter move on.
     */
    override fun onUserContactMailSaved() {
        context?.let { context: Context ->
            AlertDialog.Builder(context, R.style.AppDialog)
                    .setTitle(R.string.contactEmail_dialog_confirmation_title)
                    .setMessage(R.string.contactEmail_dialog_confirmation_message)
                    .setPositiveButton(R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        authPresenter.goToNextScreen()
                    }
                    .setCancelable(false)
                    .show()
        }
    }

    /**
     * A failed contact-mail update does not stop the login: the presenter moves on and a short
     * snackbar reports the error.
     */
    override fun onUserContactMailUpdateError(errorMessage: ErrorMessage) {
        authPresenter.goToNextScreen()
        Snackbar.make(root, R.string.contactEmail_error, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Each signature result, saved or failed, continues the login with goToNextScreen.
     */
    override fun onSignatureUpdateSaved() {
        authPresenter.goToNextScreen()
    }

    override fun onSignatureUpdateError(errorMessage: ErrorMessage) {
        authPresenter.goToNextScreen()
        Snackbar.make(root, R.string.signature_error, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Blocks the form reveal, then opens the EULA and routes its answer: accepted goes to the
     * presenter, rejected goes to rejectEula.
     */
    override fun showEulaFragment() {
        revealEnabled = false

        DialogHelper.show(this, EulaFragment.newInstance())
        // Registered on each call, with this fragment as the lifecycle owner.
        authRouter.observeEula(this, object : Observer<Boolean> {
            override fun onChanged(isAccepted: Boolean) {
                if (isAccepted) {
                    // notify auth presenter user eula has been accepted
                    authPresenter.onEulaAccepted()
                } else {
                    rejectEula()
                }
            }
        })
    }

    /**
     * Opens the contact-mail dialog; its result either skips the step or is sent to
     * ContactMailPresenter, whose callbacks above continue the login.
     */
    override fun showContactMailFragment() {
        revealEnabled = false

        DialogHelper.show(this, ContactMailFragment.newInstance())
        authRouter.observeContactMail(this, object : Observer<String?> {
            override fun onChanged(contactMail: String?) {
                // A null, empty or blank address skips the update and continues the login.
                if (contactMail.isNullOrBlank()) {
                    authPresenter.goToNextScreen()
                    return
                }

                contactMailPresenter.updateContactMail(contactMail)
            }
        })
    }

    /**
     * Opens the signature dialog; a drawn bitmap is written to a file and uploaded, and its
     * callbacks above continue the login.
     */
    override fun showSignatureFragment() {
        revealEnabled = false

        DialogHelper.show(this, SignatureFragment.newInstance())
        authRouter.observeSignature(this, object : Observer<Bitmap?> {
            override fun onChanged(bitmap: Bitmap?) {
                // A null bitmap (nothing drawn) skips the upload.
                if (bitmap == null) {
                    authPresenter.goToNextScreen()
                    return
                }
                // BitmapUtils hands over the written file in a callback, and only then is the
                // upload started.
                BitmapUtils.saveToFile(bitmap) { image: File ->
                    signaturePresenter.updateSignature(image)
                }
            }
        })
    }

    /**
     * Cancels the fingerprint listener; onPause does the same, and cancelling a signal twice is
     * harmless.
     */
    override fun onStop() {
        cancelFingerprintListening()
        super.onStop()
    }

    /**
     * No stored user: stop the pulse, reveal the form if it is still hidden, and clear any loading
     * text. The reveal here does not grow the container.
     */
    override fun showNoUser() {
        stopLogoAnimation()

        // Skipped when the form is already up, so the logo is not lifted twice.
        if (state != AuthState.NORMAL) {
            state = AuthState.NORMAL

            // move the logo up to reveal the form
            val dimension: Float = activity?.resources?.getDimension(R.dimen.auth_container_vertical_margin) ?: 0f
            var targetY: Float = dimension + logo.height + logo.y / 2
            val halfHeight: Float = (root.height / 2).toFloat()

            if (halfHeight - targetY < 0) {
                targetY = halfHeight
            }

            val valueAnim: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
            valueAnim.addUpdateListener { animator: ValueAnimator ->
                logoTranslation = -targetY * (animator.animatedValue as Float)
                logo.translationY = logoTranslation
            }
            valueAnim.startDelay = 500
            valueAnim.duration = 225
            valueAnim.interpolator = LinearOutSlowInInterpolator()
            valueAnim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) { }
                override fun onAnimationEnd(animation: Animator) { }
                override fun onAnimationCancel(animation: Animator) { }
                override fun onAnimationRepeat(animation: Animator) { }
            })
            valueAnim.start()
        }

        // clear loading text
        clearLoadingText()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        injector.inject(this)

        super.onCreate(savedInstanceState)

        authRouter.attach(this)
        authPresenter.attachView(this)
        signaturePresenter.attachView(this)
        contactMailPresenter.attachView(this)
    }

    /**
     * Takes the reveal flag out of the saved bundle if it is present; a fresh start leaves it
     * false.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = super.onCreateView(inflater, container, savedInstanceState)

        savedInstanceState?.let {
            if (it.containsKey(BundleKeys.AnimationStateKey.REVEAL_ANIMATION_DONE.key)) {
                revealAnimationDone = it.getBoolean(BundleKeys.AnimationStateKey.REVEAL_ANIMATION_DONE.key)
                // Removed after reading, so the same bundle passed on later does not carry the
                // flag.
                it.remove(BundleKeys.AnimationStateKey.REVEAL_ANIMATION_DONE.key)
            }
        }

        return view
    }

    /**
     * Each resume marks this screen as the router destination, logs the screen, checks Play
     * Services, and starts fingerprint listening again after onPause cancelled it.
     */
    override fun onResume() {
        super.onResume()

        baseActivity().router.setDestination(R.id.authFragment)

        // report screen display
        AnalyticsTracker.trackScreen(activity, "Auth screen")

        // A user-resolvable Play Services problem shows the system dialog; success or a
        // non-resolvable error shows nothing.
        checkPlayServices()

        // starting biometric listener
        setupBiometric()
    }

    /**
     * Stops the pulse and the fingerprint listener while the screen is not in front.
     */
    override fun onPause() {
        stopLogoAnimation()

        cancelFingerprintListening()

        super.onPause()
    }

    /**
     * Ends only the view Animation started by pulseLogo; ValueAnimator and ViewPropertyAnimator
     * runs on the logo are not affected.
     */
    private fun stopLogoAnimation() {
        logo.clearAnimation()
    }

    /**
     * Shows the cancelled alert 500 ms later through showErrorDelayed.
     */
    private fun showLoginCancelled() {
        if (ready()) {
            showErrorDelayed(
                    resources.getString(R.string.login_cancelled_dialog_title),
                    resources.getString(R.string.login_cancelled_dialog_description))
        }
    }

    /**
     * Same sequence as showNoUser: stop the pulse, lift the logo if the form is hidden, and clear
     * the loading text.
     */
    override fun showInvalidField() {
        stopLogoAnimation()

        if (state != AuthState.NORMAL) {
            state = AuthState.NORMAL

            // move the logo up to reveal the form
            val dimension: Float = activity?.resources?.getDimension(R.dimen.auth_container_vertical_margin) ?: 0f
            var targetY: Float = dimension + logo.height + logo.y / 2
            val halfHeight: Float = (root.height / 2).toFloat()

            if (halfHeight - targetY < 0) {
                targetY = halfHeight
            }

            val valueAnim: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
            valueAnim.addUpdateListener { animator: ValueAnimator ->
                logoTranslation = -targetY * (animator.animatedValue as Float)
                logo.translationY = logoTranslation
            }
            valueAnim.startDelay = 500
            valueAnim.duration = 225
            valueAnim.interpolator = LinearOutSlowInInterpolator()
            valueAnim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) { }
                override fun onAnimationEnd(animation: Animator) { }
                override fun onAnimationCancel(animation: Animator) { }
                override fun onAnimationRepeat(animation: Animator) { }
            })
            valueAnim.start()
        }

        // clear loading text
        clearLoadingText()
    }

    /**
     * Error callback from AuthPresenter. It reveals the form if needed, picks a message by error
     * code, clears the password and shows an alert after 500 ms.
     */
    override fun showError(errorMessage: ErrorMessage, runningTranscription: Boolean) {
        when (state) {
            // With the form already visible, focus moves from the button to the container straight
            // away; otherwise this happens when the lift animation ends.
            AuthState.NORMAL -> {
                if (isAdded) {
                    okButton.invalidate()
                    okButton.clearFocus()
                    container.requestFocus()
                }
            }

            else -> {
                // Same lift as the layout listener: up to -targetY after 500 ms, over 225 ms.
                state = AuthState.NORMAL

                // move the logo up to reveal the form
                val dimension: Float = activity?.resources?.getDimension(R.dimen.auth_container_vertical_margin) ?: 0f
                var targetY: Float = dimension + logo.height + logo.y / 2
                val halfHeight: Float = (root.height / 2).toFloat()

                if (halfHeight - targetY < 0) {
                    targetY = halfHeight
                }

                val valueAnim: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
                valueAnim.addUpdateListener { animator: ValueAnimator ->
                    logoTranslation = -targetY * (animator.animatedValue as Float)
                    logo.translationY = logoTranslation
                }
                valueAnim.startDelay = 500
                valueAnim.duration = 225
                valueAnim.interpolator = LinearOutSlowInInterpolator()
                valueAnim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        if (this@AuthFragment.isAdded) {
                            okButton.invalidate()
                            okButton.clearFocus()
                            container.requestFocus()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) { }
                    override fun onAnimationRepeat(animation: Animator) { }
                    override fun onAnimationStart(animation: Animator) { }
                })
                valueAnim.start()
            }
        }

        val code: Int = errorMessage.code

        // A 401 during a running transcription deletes the saved fingerprint credentials, so they
        // are not offered again.
        if (runningTranscription && code == 401) {
            clearSavedCredentials()
        }

        // messageId is only read for codes 600 to 602.
        val messageId: Int = when (code) {
            600 -> R.string.unknown_error
            601 -> R.string.internet_error
            602 -> R.string.connection_timeout

            else -> errorMessage.code
        }

        // For 600, the unknown-error string is formatted with the code; for 601 and 602, the fixed
        // internet or timeout string is used; any other code uses the server's message.
        var message: String = if (code in 600..602) {
            if (code == 600) {
                resources.getString(messageId, code)
            } else {
                resources.getString(messageId)
            }
        } else if (code == 429) {
            errorMessage.message
        } else {
            errorMessage.message
        }

        // Falls back to the unknown-error text with the code when the chosen message is blank.
        // Example: code 500 with a blank message gives that text formatted with 500.
        if (message.isBlank()) {
            message = String.format(activity?.resources?.getString(R.string.unknown_error) ?: "", code)
        }

        // The password field is emptied on every error, so a retry needs it typed again.
        passwordTextInputEditText.setText("")

        // stop logo animation
        stopLogoAnimation()

        // clear loading text
        clearLoadingText()

        // The alert goes out after the pulse and loading text are stopped, and appears 500 ms
        // later, only if the fragment is still attached.
        showErrorDelayed(resources.getString(R.string.error_happen), message)
    }

    /**
     * If a loading message is already showing, the waiting text replaces it after 1000 ms;
     * otherwise it appears at once.
     */
    override fun notifyWaitingNetwork() {
        if (loadingTextView.text.isNotEmpty()) {
            try {
                Handler().postDelayed({
                    if (ready()) {
                        showLoadingMessage(R.string.waiting_connection)
                    }
                }, 1000)
            } catch (t: Exception) {
                LoggerDelegate.emitter?.invoke(t)
            }
        } else {
            showLoadingMessage(R.string.waiting_connection)
        }
    }

    /**
     * Retry reports are ignored once the form is back in view. Attempt 0 hides the message, and
     * later attempts show the connecting text.
     */
    override fun notifyRetry(attempt: Int) {
        if (state == AuthState.NORMAL) {
            return
        }

        if (attempt == 0) {
            showLoadingMessage(-1)
            return
        }

        showLoadingMessage(R.string.connecting)
    }

    /**
     * Checks Play Services on each resume and shows the platform's resolution dialog when the user
     * can fix the problem.
     */
    private fun checkPlayServices() {
        activity?.let { context: FragmentActivity ->
            val apiAvailability = GoogleApiAvailability.getInstance()
            val resultCode = apiAvailability.isGooglePlayServicesAvailable(context)
            if (resultCode == ConnectionResult.SUCCESS) {
                // do nothing
            } else if (apiAvailability.isUserResolvableError(resultCode)) {
                val dialog = apiAvailability.getErrorDialog(context, resultCode, 2404)
                dialog?.show()
            }
        }
    }

    /**
     * Show or hide the loading message; -1 hides it
     */
    private fun showLoadingMessage(message: Int) {
        // Local helper that fades the loading text only. It hides the member setProgressVisible of
        // the same name, so calls in this method never touch the biometric button.
        fun setProgressVisible(visible: Boolean, afterFn: (() -> Unit)? = null) {
            loadingTextView.clearAnimation()
            // Alpha is set to the start value first, so the fade runs from 0 to 1 or 1 to 0
            // whatever alpha the view had.
            val originalAlpha = if (visible) 0f else 1f
            loadingTextView.alpha = originalAlpha
            loadingTextView.animate().alpha(if (visible) 1f else 0f).apply {
                AnimationHelper.addListener(this, {
                    if (ready()) {
                        afterFn?.invoke()
                        loadingTextView.alpha = if (visible) 1f else 0f
                        loadingTextView.clearAnimation()
                    }
                })
                start()
            }
        }

        // -1 fades the text out and then empties it.
        if (message == -1) {
            setProgressVisible(false) {
                loadingTextView.setText("")
            }
            return
        }

        // Empty text: set it and fade in. Text already shown: fade out, then either clear it if
        // the form came back, or swap in the new text and fade in again.
        if (loadingTextView.text.isEmpty()) {
            loadingTextView.setText(resources.getString(message))
            setProgressVisible(true)
        } else {
            // state is read when the fade-out ends, so a login that failed during the fade does
            // not bring the text back.
            setProgressVisible(false) {
                if (state == AuthState.NORMAL) {
                    if (loadingTextView.text.isNotEmpty()) {
                        clearLoadingText()
                    }
                } else {
                    loadingTextView.setText(resources.getString(message))
                    setProgressVisible(true)
                }
            }
        }
    }

    /**
     * Queued with an empty Intent on each view creation, while the fragment has a context.
     */
    private fun deleteFirebaseToken() {
        context?.let {
            DeleteFirebaseTokenService.enqueueWork(it, Intent())
        }
    }

    /**
     * Pulse the logo while authenticating
     */
    private fun pulseLogo() {
        // Clears any earlier animation first, so repeated calls do not stack pulses. The pulse
        // runs from alpha 1 to 0.3 and back every 1000 ms without end, until stopLogoAnimation.
        logo.clearAnimation()
        val pulseAnimation = AlphaAnimation(1f, 0.3f)
        pulseAnimation.repeatMode = Animation.REVERSE
        pulseAnimation.repeatCount = Animation.INFINITE
        pulseAnimation.duration = 1_000
        logo.startAnimation(pulseAnimation)
    }

    /**
     * Navigate to home screen after successful login
     */
    private fun navigateToHome(lastUserId: Int, viewStateHome: HomeViewState) {
        // Fades the logo out over the long animation time divided by 1.5, then hands off to
        // HomeActivity. Example: with the fallback 400 ms, 400 / 1.5 = 266.6, truncated to 266 ms.
        // Nothing happens when the fragment has no view.
        view?.let { fragmentView: View ->
            val duration: Long = (fragmentView.resources?.getInteger(android.R.integer.config_longAnimTime) ?: 400).toLong()

            // fade out the logo
            val animator: ViewPropertyAnimator = logo.animate()
                    .setDuration((duration.toDouble() / 1.5f).toLong())
                    .alpha(0f)
            // The hand-off runs from the end listener, so the login only leaves this screen after
            // the fade; it is skipped if the activity is not a HomeActivity.
            AnimationHelper.addListener(animator, {
                (activity as? HomeActivity)?.onUserLoggedIn(lastUserId, viewStateHome)
            })
            animator.start()
        }
    }

    /**
     * Log in with the credentials saved for fingerprint authentication
     */
    private fun loginWithFingerprint(cipher: Cipher): Boolean {
        // Returns true only when it has started a login request. False tells the fingerprint
        // callback to reset the button progress.
        if (!FeatureFlags.isBiometricEnabled()) {
            return false
        }

        // Keystore-backed fingerprint ciphers need API 23, so older devices fall back to the form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }

        activity?.let { context: FragmentActivity ->
            context.getSharedPreferences("FingerPrintSavedUser", Context.MODE_PRIVATE)?.let { sharedPreferences: SharedPreferences ->
                val encryptedUsernameBytes: ByteArray = sharedPreferences.getString("email", "")?.toByteArray(Charsets.ISO_8859_1)
                        ?: ByteArray(0)
                // Missing values give empty strings and so empty arrays, which the check below
                // treats as "no saved user".
                val encryptedPasswordBytes: ByteArray = sharedPreferences.getString("password", "")?.toByteArray(Charsets.ISO_8859_1) ?: ByteArray(0)

                if (encryptedUsernameBytes.isNotEmpty() && encryptedPasswordBytes.isNotEmpty()) {
                    // Both values go through doFinal on the same cipher, which the fingerprint
                    // result unlocked.
                    val usernameBytes: ByteArray = cipher.doFinal(encryptedUsernameBytes)
                    val passwordBytes: ByteArray = cipher.doFinal(encryptedPasswordBytes)

                    // ISO-8859-1 maps each byte 0 to 255 to exactly one character, so the bytes
                    // saved as a string come back unchanged.
                    val username: String = String(usernameBytes, Charsets.ISO_8859_1)
                    val password: String = String(passwordBytes, Charsets.ISO_8859_1)

                    if (username.isNotEmpty() && password.isNotEmpty()) {
                        // hide keyboard
                        KeyboardUtils.hideKeyboard(this, view)

                        // pulse logo
                        pulseLogo()

                        // Same two paths as the sign-in button: request at once when the logo is
                        // already in its start position, or slide it back first. The last
                        // argument, true, marks this as a fingerprint login.
                        when (state) {
                            AuthState.STARTING -> {
                                if (isAdded) {
                                    authPresenter.requestAuth(username, password, clientName(), "com.example.clinic.dictate", true)
                                }
                            }

                            else -> {
                                state = AuthState.STARTING

                                // bring the logo back to its starting position
                                val translationY: Float = logo.getTranslationY()

                                val valueAnim: ValueAnimator = ValueAnimator.ofFloat(1f, 0f)
                                valueAnim.addUpdateListener { animator: ValueAnimator ->
                                    logo.translationY = translationY * (animator.animatedValue as Float)
                                }
                                valueAnim.duration = 195
                                valueAnim.interpolator = FastOutSlowInInterpolator()
                                valueAnim.addListener(object : Animator.AnimatorListener {
                                    override fun onAnimationEnd(animation: Animator) {
                                        if (this@AuthFragment.isAdded) {
                                            authPresenter.requestAuth(username, password, clientName(), "com.example.clinic.dictate", true)
                                        }
                                    }

                                    override fun onAnimationCancel(animation: Animator) { }
                                    override fun onAnimationRepeat(animation: Animator) { }
                                    override fun onAnimationStart(animation: Animator) { }
                                })
                                valueAnim.start()
                            }
                        }
                        // True as soon as a request has been sent or scheduled, before its result
                        // is known.
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Save credentials to use on fingerprint authentication
     */
    private fun saveFingerprintCredentials(user: User, password: String) {
        // No credentials are saved below API 23, matching the check in loginWithFingerprint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        // Encrypts the e-mail and password with the keystore key and stores both in the same
        // preferences that loginWithFingerprint reads.
        activity?.let { context: FragmentActivity ->
            val fingerprintKeys: FingerprintKeys = FingerprintKeys(context, "com.example.clinic.dictate.fingerprintKey", true)
            try {
                // The key is created with the alias used by setupBiometric, so the later decrypt
                // cipher matches.
                val cipher: Cipher = fingerprintKeys.getEncryptCipher("FINGERPRINT_ENCRYPTED_KEY")

                // Each value is encrypted with its own doFinal call, the same way
                // loginWithFingerprint decrypts them.
                val encryptedUsernameBytes: ByteArray = cipher.doFinal(user.email.toByteArray(Charsets.ISO_8859_1))
                val encryptedPasswordBytes: ByteArray = cipher.doFinal(password.toByteArray(Charsets.ISO_8859_1))

                if (encryptedUsernameBytes.isNotEmpty() && encryptedPasswordBytes.isNotEmpty()) {
                    // Encrypted bytes are stored as ISO-8859-1 strings, a one-to-one
                    // byte-to-character mapping that loginWithFingerprint reverses.
                    val encryptedUsername: String = String(encryptedUsernameBytes, Charsets.ISO_8859_1)
                    val encryptedPassword: String = String(encryptedPasswordBytes, Charsets.ISO_8859_1)

                    // apply() writes to disk in the background; the in-memory values can be read
                    // at once.
                    context.getSharedPreferences("FingerPrintSavedUser", Context.MODE_PRIVATE).edit()
                            .putString("email", encryptedUsername)
                            .putString("password", encryptedPassword)
                            .apply()
                }
            } catch (t: Exception) {
                // Any failure, such as a key made unusable, is logged. If resetKey succeeds, the
                // whole save runs again with the new key.
                LoggerDelegate.emitter?.invoke(t)

                // retry once the key could be reset
                if (fingerprintKeys.resetKey("com.example.clinic.dictate.fingerprintKey")) {
                    saveFingerprintCredentials(user, password)
                }
            }
        }
    }

    /**
     * Log out from chat support
     */
    private fun logoutIntercom() {
        // Logs instead of failing if the Intercom client is not ready when the screen opens.
        try {
            Intercom.client().logout()
        } catch (t: Exception) {
            LoggerDelegate.emitter?.invoke(t)
        }
    }

    /**
     * Doubles the container's layout height on each call. Example: 300 px becomes 600 px.
     */
    private fun expandContainer() {
        // The same params object is changed and assigned back; setting layoutParams is what makes
        // the view lay out again.
        var containerLayoutParams: ViewGroup.LayoutParams = container.layoutParams
        containerLayoutParams.height *= 2
        container.layoutParams = containerLayoutParams
    }

    /**
     * Reject eula
     */
    private fun rejectEula() {
        // Reveals the form 500 ms after the EULA is declined, shows the cancelled alert, stops the
        // pulse, clears the loading text and tells the presenter.
        try {
            // The labelled return lets the runnable stop early if the fragment was detached during
            // the delay.
            Handler().postDelayed( postFn@ {
                if (!isAdded) {
                    return@postFn
                }

                // Lifts the logo only if it is still in its start position.
                if (state != AuthState.NORMAL) {
                    state = AuthState.NORMAL

                    // move the logo up to reveal the form
                    val dimension: Float = activity?.resources?.getDimension(R.dimen.auth_container_vertical_margin) ?: 0f
                    var targetY: Float = dimension + logo.height + logo.y / 2
                    val halfHeight: Float = (root.height / 2).toFloat()

                    if (halfHeight - targetY < 0) {
                        targetY = halfHeight
                    }

                    val valueAnim: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
                    valueAnim.addUpdateListener { animator: ValueAnimator ->
                        logoTranslation = -targetY * (animator.animatedValue as Float)
                        logo.translationY = logoTranslation
                    }
                    valueAnim.startDelay = 500
                    valueAnim.duration = 225
                    valueAnim.interpolator = LinearOutSlowInInterpolator()
                    valueAnim.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) { }
                        override fun onAnimationEnd(animation: Animator) { }
                        override fun onAnimationCancel(animation: Animator) { }
                        override fun onAnimationRepeat(animation: Animator) { }
                    })
                    valueAnim.start()
                }

                // showLoginCancelled adds its own 500 ms delay, so the alert appears about 1 s
                // after the rejection.
                showLoginCancelled()
                stopLogoAnimation()
                clearLoadingText()

                authPresenter.onEulaRejected()
            }, 500)
        } catch (t: Exception) {
            LoggerDelegate.emitter?.invoke(t)
        }
    }

    /**
     * Animate the biometric button between its idle and active progress
     */
    private fun setProgressVisible(visible: Boolean) {
        // 0.1 is idle and 0.5 active; the button moves between them over 1500 ms, the same span as
        // the delay in the fingerprint success path.
        val animator: ValueAnimator = if (visible) ValueAnimator.ofFloat(0.1f, 0.5f) else ValueAnimator.ofFloat(0.5f, 0.1f)
        animator.duration = 1500
        // Safe call, because the button view may be gone before the 1500 ms animation ends.
        animator.addUpdateListener { value: ValueAnimator ->
            biometricButton?.progress = value.animatedValue as Float
        }
        animator.start()
    }

    /**
     * Stop listening for fingerprints.
     */
    private fun cancelFingerprintListening() {
        // Stops the current authenticate call; setupBiometric makes a new signal on the next
        // resume.
        cancellationSignal.cancel()
    }

    /**
     * Shows a router alert after 500 ms. Attachment is checked both before posting and when the
     * runnable runs, so nothing is shown if the fragment is detached in between.
     */
    private fun showErrorDelayed(title: String, message: String) {
        if (!isAdded) {
            return
        }

        try {
            val delay: Int = 500

            Handler().postDelayed(postFn@{
                if (!isAdded) return@postFn

                baseActivity().router.showAlert(title, message)
            }, delay.toLong())
        } catch (t: Exception) {
            LoggerDelegate.emitter?.invoke(t)
        }
    }
}
