// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout dialog_add_task_note
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.dialog_add_task_note

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

val Fragment.saveButton: TextView get() = syntheticView(R.id.saveButton)
val Fragment.taskNotesEditText: EditText get() = syntheticView(R.id.taskNotesEditText)
val Fragment.toolbar: Toolbar get() = syntheticView(R.id.toolbar)
val Fragment.toolbarTitle: TextView get() = syntheticView(R.id.toolbarTitle)
