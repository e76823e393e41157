// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout dialog_approve_reject_document
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.dialog_approve_reject_document

import androidx.cardview.widget.CardView
import android.widget.TextView
import android.view.View
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

val Fragment.approveButton: TextView get() = syntheticView(R.id.approveButton)
val Fragment.cancelButton: View get() = syntheticView(R.id.cancelButton)
val Fragment.cardView: CardView get() = syntheticView(R.id.cardView)
val Fragment.container: View get() = syntheticView(R.id.container)
val Fragment.descriptionTextView: TextView get() = syntheticView(R.id.descriptionTextView)
val Fragment.innerContainer: View get() = syntheticView(R.id.innerContainer)
val Fragment.titleTextView: TextView get() = syntheticView(R.id.titleTextView)
