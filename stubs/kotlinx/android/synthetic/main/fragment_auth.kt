// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout fragment_auth
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.fragment_auth

import android.widget.EditText
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textfield.TextInputLayout
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

/**
 * Every read here repeats the findViewById lookup, whereas the plugin's accessors cache found
 * views per fragment and clear that cache when the fragment's view is destroyed.
 */
val Fragment.appVersionTextView: TextView get() = syntheticView(R.id.appVersionTextView)
val Fragment.biometricButton: LottieAnimationView get() = syntheticView(R.id.biometricButton)
val Fragment.biometricContainer: View get() = syntheticView(R.id.biometricContainer)
val Fragment.container: ViewGroup get() = syntheticView(R.id.container)
val Fragment.emailTextInputEditText: EditText get() = syntheticView(R.id.emailTextInputEditText)
val Fragment.emailTextInputLayout: TextInputLayout get() = syntheticView(R.id.emailTextInputLayout)
val Fragment.loadingTextView: TextView get() = syntheticView(R.id.loadingTextView)
val Fragment.logo: View get() = syntheticView(R.id.logo)
val Fragment.miscImage: View get() = syntheticView(R.id.miscImage)
val Fragment.okButton: View get() = syntheticView(R.id.okButton)
val Fragment.passwordTextInputEditText: EditText get() = syntheticView(R.id.passwordTextInputEditText)
val Fragment.passwordTextInputLayout: TextInputLayout get() = syntheticView(R.id.passwordTextInputLayout)
val Fragment.recoveryPasswordButton: View get() = syntheticView(R.id.recoveryPasswordButton)
val Fragment.root: ViewGroup get() = syntheticView(R.id.root)
val Fragment.togglePassword: View get() = syntheticView(R.id.togglePassword)
