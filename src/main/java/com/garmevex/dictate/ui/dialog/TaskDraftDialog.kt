/*
 * Shows a card-style dialog that lets the user pick a task's priority, delete the task or, when
 * permitted, send it. onViewCreated restores the upload flag and registers CardLayoutListener,
 * which positions and animates the card in. setupAdapter builds the list from the arguments and
 * consumes those argument keys. Item clicks publish an Action under the class name as result key
 * and then call dismissCard. dismissCard fades out the list and hands off to HideEndListener. The
 * dismissing flag and the disabled container stop a second click from publishing another result
 * once a choice is made.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.task.adapter.SelectableSmallDialogAdapter
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.AnimationHelper
import com.garmevex.dictate.rules.domain.model.event.Priority
import com.garmevex.dictate.ui.view.custom.NoScrollRecyclerView
import java.io.Serializable
import java.util.ArrayList

class TaskDraftDialog : BaseDialog() {

    private var dismissing = false
    private var canUpload = false

    private val itemClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // A view without an Int tag maps to -1, which matches no branch but still triggers a
            // dismiss.
            val position = v.tag as? Int ?: -1
            // Position 0 is the priority header row, and repeat clicks after the first choice are
            // ignored.
            if (dismissing || position == 0) {
                return
            }
            dismissing = true
            val container = requireView().requireViewById<FrameLayout>(R.id.container)
            container.isEnabled = false
            when (position) {
                // Positions 1 to 3 map to Priority.values() offset by one, so position 2 sets
                // Priority.values()[1].
                1, 2, 3 -> {
                    val recyclerView = requireView().requireViewById<NoScrollRecyclerView>(R.id.recyclerView)
                    val adapter = recyclerView.adapter as? SelectableSmallDialogAdapter
                    adapter?.selectItem(position)
                    val result = Action.SetPriority(Priority.values()[position - 1])
                    setResultValue(getClassName(), result)
                }
                4 -> { //Delete
                    setResultValue(getClassName(), Action.Delete)
                    // Returns before dismissCard, so the card is not faded out from this branch.
                    return
                }
                5 -> { //Send
                    // When uploads are not allowed, the card is dismissed without any result being
                    // published.
                    if (canUpload) {
                        setResultValue(getClassName(), Action.Send)
                    }
                }
            }
            dismissCard(0)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_task_draft
    }

    override fun usesTransparentStatus(): Boolean {
        return false
    }

    /**
     * The list is built in the order the click handler expects: the header, the priorities array,
     * delete, and then send only when canUpload is true.
     */
    internal fun setupAdapter() {
        val context = this.context
        if (context != null) {
            val args = arguments
            if (args != null) {
                // With no priority to preselect, the dialog dismisses itself instead of showing a
                // list.
                if (!args.containsKey("PRIORITY_VALUE")) {
                    dismissCard(0)
                    return
                }
                val priorityValue = args.getInt("PRIORITY_VALUE")
                val strings = ArrayList<String>()
                strings.add(resources.getString(R.string.priority))
                strings.addAll(resources.getStringArray(R.array.priorities))
                strings.add(resources.getString(R.string.delete))
                if (args.containsKey("canUpload")) {
                    canUpload = args.getBoolean("canUpload")
                    // The key is removed after it is read, so canUpload survives recreation only
                    // through onSaveInstanceState.
                    args.remove("canUpload")
                }
                if (canUpload) {
                    strings.add(resources.getString(R.string.send))
                }
                requireView().requireViewById<NoScrollRecyclerView>(R.id.recyclerView).setHasFixedSize(true)
                requireView().requireViewById<NoScrollRecyclerView>(R.id.recyclerView).adapter = SelectableSmallDialogAdapter(
                    strings,
                    priorityValue,
                    R.drawable.selector_second_level_background,
                    R.color.selectedItemRecyclerView,
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.task_editor_header
                    ),
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.task_editor_divider
                    ),
                    ContextCompat.getColor(context, R.color.colorTextSecondary),
                    ContextCompat.getColor(context, R.color.colorAdapterTextPrimary),
                    ContextCompat.getColor(context, R.color.colorAccentSecondary),
                    itemClickListener
                )
                // The key is consumed, so a later call with the same arguments takes the dismiss
                // path above.
                args.remove("PRIORITY_VALUE")
            }
        }
    }
    /**
     * Sets the same flag and disables the container that the click handler checks, so no further
     * choice can be made during the fade.
     */
    override fun dismissCard(delay: Long) {
        if (isAdded) {
            dismissing = true
            requireView().requireViewById<FrameLayout>(R.id.container).isEnabled = false
            view?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Alpha and translation are reset first, so the fade always runs from a fully visible
            // list at rest.
            requireView().requireViewById<NoScrollRecyclerView>(R.id.recyclerView).alpha = 1f
            requireView().requireViewById<NoScrollRecyclerView>(R.id.recyclerView).translationY = 0f
            // The list fades to 0 over 200 ms after the given delay, and HideEndListener takes
            // over when the animation ends.
            val alphaAnimation = ViewCompat.animate(requireView().requireViewById(R.id.recyclerView)).alpha(0f)
            alphaAnimation.setStartDelay(delay)
            alphaAnimation.setDuration(200)
            alphaAnimation.setInterpolator(AccelerateInterpolator())
            AnimationHelper.setAnimationListener(alphaAnimation, HideEndListener(this))
            alphaAnimation.start()
        }
    }


    /**
     * A tap on the container outside the card dismisses immediately.
     */
    fun setOutsideClickListener() {
        val root = requireView().requireViewById<FrameLayout>(R.id.container)
        root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismissCard(0)
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(CAN_UPLOAD, canUpload)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            // This restores the flag that setupAdapter removed from the arguments.
            canUpload = savedInstanceState.getBoolean(CAN_UPLOAD)
        }
        AnalyticsTracker.trackScreen(activity,"Task Draft Dialog screen")
        val cardLayoutListener = CardLayoutListener(this, this, view)
        // The listener removes itself on its first layout pass while the fragment is added.
        requireView().requireViewById<FrameLayout>(R.id.container).viewTreeObserver
            .addOnGlobalLayoutListener(cardLayoutListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val CAN_UPLOAD = "canUpload"
        /**
         * The class name serves as the key under which setResultValue publishes actions, and both
         * functions below return it.
         */
        private val CLASS_NAME = TaskDraftDialog::class.java.name
        fun resultKey(): String = CLASS_NAME

        fun getClassName(): String {
            return CLASS_NAME
        }

        /**
         * These are the results published by item clicks, and they implement Serializable.
         */
        sealed class Action: Serializable {
            class SetPriority(val priority: Priority): Action()

            object Delete: Action()

            object Send: Action()
        }
    }
}
