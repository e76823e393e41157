// Stands in for the Kotlin Android Extensions plugin's synthetic accessors of layout fragment_task_editor
// (the plugin does not exist for Kotlin 2.x): one property per view id its callers use.
package kotlinx.android.synthetic.main.fragment_task_editor

import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.garmevex.cappagh.dictate.R
import kotlinx.android.synthetic.syntheticView

/**
 * These accessors search the fragment's view on each read and keep no cache, unlike the plugin,
 * whose accessors keep found views per fragment until the fragment's view is destroyed.
 */
val Fragment.actionAlignCenter: ImageButton get() = syntheticView(R.id.actionAlignCenter)
val Fragment.actionAlignLeft: ImageButton get() = syntheticView(R.id.actionAlignLeft)
val Fragment.actionAlignRight: ImageButton get() = syntheticView(R.id.actionAlignRight)
val Fragment.actionBold: ImageButton get() = syntheticView(R.id.actionBold)
val Fragment.actionItalic: ImageButton get() = syntheticView(R.id.actionItalic)
val Fragment.actionOrderedList: ImageButton get() = syntheticView(R.id.actionOrderedList)
val Fragment.actionSubscript: ImageButton get() = syntheticView(R.id.actionSubscript)
val Fragment.actionSuperscript: ImageButton get() = syntheticView(R.id.actionSuperscript)
val Fragment.actionUnderline: ImageButton get() = syntheticView(R.id.actionUnderline)
val Fragment.actionUnorderedList: ImageButton get() = syntheticView(R.id.actionUnorderedList)
val Fragment.containerWarningView: View get() = syntheticView(R.id.containerWarningView)
val Fragment.progressBar: View get() = syntheticView(R.id.progressBar)
val Fragment.richTextEditor: View get() = syntheticView(R.id.richTextEditor)
val Fragment.richTextEditorLinearLayout: View get() = syntheticView(R.id.richTextEditorLinearLayout)
val Fragment.saveButton: View get() = syntheticView(R.id.saveButton)
val Fragment.saveProgressBar: View get() = syntheticView(R.id.saveProgressBar)
val Fragment.taskEditorRecyclerView: RecyclerView get() = syntheticView(R.id.taskEditorRecyclerView)
val Fragment.taskEditorRoot: View get() = syntheticView(R.id.taskEditorRoot)
val Fragment.toolbar: Toolbar get() = syntheticView(R.id.toolbar)
