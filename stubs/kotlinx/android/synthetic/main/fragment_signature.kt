// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout fragment_signature
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.fragment_signature

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import android.view.View
import android.widget.FrameLayout
import com.github.gcacace.signaturepad.views.SignaturePad
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

val Fragment.approveButton: View get() = syntheticView(R.id.approveButton)
val Fragment.bottomSheetPreview: FrameLayout get() = syntheticView(R.id.bottomSheetPreview)
val Fragment.buttonSignatureAction: TextView get() = syntheticView(R.id.buttonSignatureAction)
val Fragment.cancelButton: View get() = syntheticView(R.id.cancelButton)
val Fragment.imageButtonRotate: View get() = syntheticView(R.id.imageButtonRotate)
val Fragment.imageViewSignaturePreview: ImageView get() = syntheticView(R.id.imageViewSignaturePreview)
val Fragment.signaturePad: SignaturePad get() = syntheticView(R.id.signaturePad)
val Fragment.textViewSignatureClear: View get() = syntheticView(R.id.textViewSignatureClear)
val Fragment.textViewSignatureLabel: View get() = syntheticView(R.id.textViewSignatureLabel)
val Fragment.toolbar: Toolbar get() = syntheticView(R.id.toolbar)
