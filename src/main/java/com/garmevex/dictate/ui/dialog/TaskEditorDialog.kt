/*
 * Dialog fragment showing a header plus a list of choices: the priorities for an uploaded task, or
 * a single reset entry otherwise. When its view is created, it registers CardRevealLayoutListener
 * on the container and passes itself as both arguments, so the same fragment positions and reveals
 * its own card. setupContainerClick must run after the view exists. It fills the list from the
 * arguments and makes a tap on the container dismiss the dialog. An item tap stores a Result under
 * the class-name key and calls dismissCard, which fades the list out. Both paths set busy, so only
 * the first tap or dismissal is acted on.
 */
package com.garmevex.dictate.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.task.adapter.SelectableSmallDialogAdapter
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.AnimationHelper
import com.garmevex.dictate.rules.domain.model.event.Priority
import com.garmevex.dictate.ui.view.custom.NoScrollRecyclerView
import java.io.Serializable

class TaskEditorDialog : BaseDialog() {

    /**
     * This flag is set by the first accepted click or by any dismissal, and nothing in this class
     * clears it.
     */
    private var busy = false
    /**
     * Read by the click handler, so taps made before populateAdapter runs are treated as a task
     * that is not uploaded.
     */
    private var uploaded = false

    override fun getLayoutId(): Int {
        return R.layout.dialog_task_editor
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsTracker.trackScreen(activity, "Task Editor Dialog screen")
        requireView().requireViewById<FrameLayout>(ViewIds.container).viewTreeObserver
                .addOnGlobalLayoutListener(CardRevealLayoutListener(this, this))
    }

    override fun usesTransparentStatus(): Boolean {
        return false
    }

    private val itemClickListener = View.OnClickListener { view ->
        val position = view.tag as? Int ?: -1

        // Row 0 is always the header added first in populateAdapter, so taps on it are ignored.
        if (!busy && position != 0) {
            busy = true

            val container = requireView().requireViewById<FrameLayout>(ViewIds.container)
            // A disabled view doesn't deliver clicks, so the container can't start a second
            // dismissal.
            container.isEnabled = false

            if (uploaded) {
                // Row 4 dismisses without storing a result. The other rows map to
                // Priority.values()[position - 1]; for example, row 2 gives values()[1].
                if (position != 0 && position != 4) {
                    val recyclerView = requireView().requireViewById<NoScrollRecyclerView>(ViewIds.recyclerView)
                    (recyclerView.adapter as? SelectableSmallDialogAdapter)?.selectItem(position)
                    val result = Result.PriorityResult(Priority.values()[position - 1])
                    setResultValue(className, result)
                }
                dismissCard(0L)
            } else {
                // For a task that is not uploaded, the only non-header row stores EmptyResult.
                setResultValue(className, Result.EmptyResult)
                dismissCard(0L)
            }
        }
    }

    // Fills the list from the arguments once; closes the dialog if they are missing.
    private fun populateAdapter() {
        val context: Context = context ?: return

        val arguments = arguments ?: return

        val keys = arrayOf("taskUploaded", "PRIORITY_VALUE")

        // If either key is absent, the dialog closes instead of showing a partial list.
        val absentCount = keys.count { !arguments.containsKey(it) }
        if (absentCount > 0) {
            dismissCard(0L)
            return
        }

        uploaded = arguments.getBoolean("taskUploaded")
        val priorityValue = arguments.getInt("PRIORITY_VALUE")

        val adapterData = mutableListOf<String>()

        if (uploaded) {
            adapterData.add(resources.getString(R.string.priority))
            adapterData.addAll(resources.getStringArray(R.array.priorities))
        } else {
            adapterData.add(resources.getString(R.string.upload_manager))
            adapterData.add(resources.getString(R.string.reset_upload))
        }

        // The stored priority is passed only for the uploaded list; the reset list gets -1.
        val value = if (uploaded) priorityValue else -1

        requireView().requireViewById<NoScrollRecyclerView>(ViewIds.recyclerView)
                .setHasFixedSize(true)

        requireView().requireViewById<NoScrollRecyclerView>(ViewIds.recyclerView).adapter =
                SelectableSmallDialogAdapter(adapterData, value,
                        R.drawable.selector_second_level_background,
                        R.color.selectedItemRecyclerView,
                        ContextCompat.getDrawable(context, R.drawable.task_editor_header),
                        ContextCompat.getDrawable(context, R.drawable.task_editor_divider),
                        ContextCompat.getColor(context, R.color.colorTextSecondary),
                        ContextCompat.getColor(context, R.color.colorAdapterTextPrimary),
                        ContextCompat.getColor(context, R.color.colorAccentSecondary),
                        itemClickListener)

        // The keys are removed after reading, so a second call to populateAdapter finds them
        // absent and dismisses the dialog rather than rebuilding the list.
        arguments.remove("taskUploaded")
        arguments.remove("PRIORITY_VALUE")
    }

    public override fun dismissCard(delay: Long) {
        // Does nothing when detached; otherwise it blocks further clicks the same way the item
        // handler does.
        if (this.isAdded) {
            busy = true
            val container = requireView().requireViewById<FrameLayout>(ViewIds.container)
            container.isEnabled = false

            val recyclerView = requireView().requireViewById<NoScrollRecyclerView>(ViewIds.recyclerView)
            recyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Alpha and translation are reset first, so the fade always starts from a fully
            // visible list at its resting place.
            recyclerView.alpha = 1.0f
            recyclerView.translationY = 0.0f
            val animator = ViewCompat.animate(recyclerView)
                    .alpha(0.0f)
                    .setStartDelay(delay)
                    .setDuration(200L)
                    .setInterpolator(AccelerateInterpolator())

            // HideEndListener, given this dialog, is attached for the end of the fade.
            AnimationHelper.setAnimationListener(animator, HideEndListener(this))

            animator.start()
        }
    }

    fun setupContainerClick() {
        populateAdapter()

        requireView().requireViewById<FrameLayout>(ViewIds.container)
                .setOnClickListener { dismissCard(0L) }
    }

    companion object {
        /**
         * The result key: resultKey and getClassName both return this name, and the click handler
         * stores results under it.
         */
        private val className = TaskEditorDialog::class.java.name
        fun resultKey(): String = className
        fun getClassName(): String {
            return className
        }

        /**
         * The private constructor limits subclasses to the two nested here. Serializable lets a
         * result be kept in serializable containers such as a Bundle.
         */
        abstract class Result private constructor() : Serializable {
            class PriorityResult(val priority: Priority) : Result()
            object EmptyResult : Result()
        }
    }
}
