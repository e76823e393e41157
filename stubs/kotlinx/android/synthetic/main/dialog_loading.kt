// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout dialog_loading
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.dialog_loading

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

val Fragment.cardView: CardView get() = syntheticView(R.id.cardView)
