// Stands in for the runtime of the Kotlin Android Extensions plugin's synthetic view accessors
// (the plugin does not exist for Kotlin 2.x). Like the plugin's accessors, the view comes back
// with a platform type: null when the fragment has no view or the layout lacks the id.
package kotlinx.android.synthetic

import android.view.View
import androidx.fragment.app.Fragment

@Suppress("UNCHECKED_CAST")
fun <T> Fragment.syntheticView(id: Int): T = view?.findViewById<View>(id) as T
