// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout dialog_document_type
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.dialog_document_type

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.TextView
import android.view.View
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

val Fragment.cardView: CardView get() = syntheticView(R.id.cardView)
val Fragment.container: View get() = syntheticView(R.id.container)
val Fragment.documentTypeRecyclerView: RecyclerView get() = syntheticView(R.id.documentTypeRecyclerView)
val Fragment.progressBar: View get() = syntheticView(R.id.progressBar)
val Fragment.swipeRefreshLayout: SwipeRefreshLayout get() = syntheticView(R.id.swipeRefreshLayout)
val Fragment.warningTextView: TextView get() = syntheticView(R.id.warningTextView)
