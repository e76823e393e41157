// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout fragment_user_manual
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.fragment_user_manual

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

val Fragment.settingsToolbar: Toolbar get() = syntheticView(R.id.settingsToolbar)
val Fragment.swipeRefreshLayout: SwipeRefreshLayout get() = syntheticView(R.id.swipeRefreshLayout)
val Fragment.userManualRecyclerView: RecyclerView get() = syntheticView(R.id.userManualRecyclerView)
