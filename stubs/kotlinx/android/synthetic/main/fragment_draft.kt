// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout fragment_draft
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.fragment_draft

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ui.view.custom.PlaceholderView
import kotlinx.android.synthetic.syntheticView

val Fragment.container: View get() = syntheticView(R.id.container)
val Fragment.placeholderView: PlaceholderView get() = syntheticView(R.id.placeholderView)
val Fragment.recyclerView: RecyclerView get() = syntheticView(R.id.recyclerView)
