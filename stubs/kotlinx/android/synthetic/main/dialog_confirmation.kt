// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout dialog_confirmation
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.dialog_confirmation

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

val Fragment.contentTextView: TextView get() = syntheticView(R.id.contentTextView)
val Fragment.okButton: TextView get() = syntheticView(R.id.okButton)
val Fragment.titleTextView: TextView get() = syntheticView(R.id.titleTextView)
