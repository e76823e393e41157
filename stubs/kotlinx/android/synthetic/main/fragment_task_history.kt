// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout fragment_task_history
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.fragment_task_history

import com.garmevex.dictate.ui.view.custom.KeyboardEditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import android.view.View
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

/**
 * Each read searches the view tree again, whereas the plugin caches found views per fragment and
 * clears them when the fragment's view is destroyed.
 */
val Fragment.calendarButton: ImageView get() = syntheticView(R.id.calendarButton)
val Fragment.cancelSearchButton: View get() = syntheticView(R.id.cancelSearchButton)
val Fragment.homeCoordinatorLayout: View get() = syntheticView(R.id.homeCoordinatorLayout)
val Fragment.searchButton: View get() = syntheticView(R.id.searchButton)
val Fragment.searchEditText: KeyboardEditText get() = syntheticView(R.id.searchEditText)
val Fragment.searchProgressBar: View get() = syntheticView(R.id.searchProgressBar)
val Fragment.swipeRefreshLayout: SwipeRefreshLayout get() = syntheticView(R.id.swipeRefreshLayout)
val Fragment.taskHistoryProgressBar: View get() = syntheticView(R.id.taskHistoryProgressBar)
val Fragment.taskHistoryRecyclerView: RecyclerView get() = syntheticView(R.id.taskHistoryRecyclerView)
val Fragment.toolbar: Toolbar get() = syntheticView(R.id.toolbar)
val Fragment.toolbarTitle: View get() = syntheticView(R.id.toolbarTitle)
val Fragment.warningTextView: TextView get() = syntheticView(R.id.warningTextView)
