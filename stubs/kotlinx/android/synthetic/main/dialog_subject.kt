// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout dialog_subject
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.dialog_subject

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import android.view.View
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ui.view.custom.DateFilterView
import com.garmevex.dictate.ui.view.custom.TabViewPager
import kotlinx.android.synthetic.syntheticView

/**
 * Each of these properties finds its view afresh on every read, whereas the plugin's accessors
 * keep found views in a per-fragment cache that is cleared when the fragment's view is destroyed.
 */
val Fragment.buttonScheduleFilter: View get() = syntheticView(R.id.buttonScheduleFilter)
val Fragment.buttonSearch: View get() = syntheticView(R.id.buttonSearch)
val Fragment.cameraReaderButton: View get() = syntheticView(R.id.cameraReaderButton)
val Fragment.dateFilterView: DateFilterView get() = syntheticView(R.id.dateFilterView)
val Fragment.editTextInputSearch: EditText get() = syntheticView(R.id.editTextInputSearch)
val Fragment.imageButtonCancel: View get() = syntheticView(R.id.imageButtonCancel)
val Fragment.newSubjectButton: View get() = syntheticView(R.id.newSubjectButton)
val Fragment.offlineModeView: View get() = syntheticView(R.id.offlineModeView)
val Fragment.progressBarSchedule: View get() = syntheticView(R.id.progressBarSchedule)
val Fragment.progressBarSearch: View get() = syntheticView(R.id.progressBarSearch)
val Fragment.scheduleRecyclerView: RecyclerView get() = syntheticView(R.id.scheduleRecyclerView)
val Fragment.scheduleSwipeRefreshLayout: SwipeRefreshLayout get() = syntheticView(R.id.scheduleSwipeRefreshLayout)
val Fragment.searchRecyclerView: RecyclerView get() = syntheticView(R.id.searchRecyclerView)
val Fragment.searchSwipeRefreshLayout: SwipeRefreshLayout get() = syntheticView(R.id.searchSwipeRefreshLayout)
val Fragment.tabLayout: TabLayout get() = syntheticView(R.id.tabLayout)
val Fragment.textViewScheduleEmpty: TextView get() = syntheticView(R.id.textViewScheduleEmpty)
val Fragment.textViewSearchEmpty: TextView get() = syntheticView(R.id.textViewSearchEmpty)
val Fragment.toolbar: Toolbar get() = syntheticView(R.id.toolbar)
val Fragment.viewPager: TabViewPager get() = syntheticView(R.id.viewPager)
