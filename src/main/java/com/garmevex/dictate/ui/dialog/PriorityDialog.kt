/*
 * Shows a card listing priorities and returns the chosen one as a 1-based value. setupRecyclerView
 * fills the list from the priorities string array, preselecting the value passed under
 * "PRIORITY_VALUE". A tap stores the result under the class name and calls dismissCard, which
 * fades the list out and notifies the dismiss callback. onViewCreated hands the card to
 * PriorityDialogRevealListener for placement and entrance. Views are looked up through a cache
 * that onDestroyView empties.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.task.adapter.SelectorAdapter
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.AnimationHelper
import com.garmevex.dictate.ui.view.custom.NoScrollRecyclerView

class PriorityDialog : BaseDialog() {
    /**
     * Handles a row tap. The row's tag holds its position, and a missing or non-Int tag becomes
     * -1. In that case nothing is selected or stored, but the dialog still dismisses. Position 2
     * is stored as priority 3.
     */
    private val itemClickListener = View.OnClickListener { view ->
        if (clickLocked) {
            return@OnClickListener
        }
        // The lock is taken and the container disabled before any other work, so a quick second
        // tap cannot store a second result. Nothing in this class releases the lock.
        clickLocked = true
        (findCachedViewById(ViewIds.container) as FrameLayout)
                .isEnabled = false
        val position = view.tag as? Int ?: -1
        if (position >= 0) {
            val adapter = (findCachedViewById(ViewIds.recyclerView) as NoScrollRecyclerView).adapter
            if (adapter is SelectorAdapter) {
                adapter.selectItem(position)
            }
            setResultValue(className, position + 1)
        }
        dismissCard(350L)
    }
    private var clickLocked = false

    // Views already looked up by id, cleared when the view is destroyed.
    private var viewCache: HashMap<Int, View?>? = null

    internal fun setupRecyclerView() {
        val arguments = arguments
        if (arguments == null) {
            return
        }
        // A 400 ms decelerating animation is started on the list before its adapter is attached.
        val animate = ViewCompat.animate(findCachedViewById(ViewIds.recyclerView) as NoScrollRecyclerView)
        animate.apply {
            duration = 400L
            interpolator = DecelerateInterpolator()
        }
        animate.start()
        // Priorities arrive 1-based and the adapter takes a 0-based position, so a value of 1
        // selects row 0. An absent key reads as 0 and gives -1.
        val priorityValue = arguments.getInt("PRIORITY_VALUE")
        (findCachedViewById(ViewIds.recyclerView) as NoScrollRecyclerView).setHasFixedSize(true)
        (findCachedViewById(ViewIds.recyclerView) as NoScrollRecyclerView).adapter = SelectorAdapter(
                items = resources.getStringArray(R.array.priorities).toList(),
                selectedPosition = priorityValue - 1,
                backgroundRes = R.drawable.selector_second_level_background,
                selectedBackgroundRes = R.color.selectedItemRecyclerView,
                clickListener = itemClickListener)

        // The key is removed once it has been applied, so a later call reads 0 instead of the
        // original value.
        arguments.remove("PRIORITY_VALUE")
    }

    /**
     * When the fragment is added, the list fades from alpha 1 to 0 over 200 ms with
     * HideEndListener attached. The dismiss callback is called right away in both cases, without
     * waiting for the fade.
     */
    override fun dismissCard(duration: Long) {
        if (isAdded) {
            val container = findCachedViewById(ViewIds.container) as FrameLayout
            container.isClickable = false
            (findCachedViewById(ViewIds.recyclerView) as NoScrollRecyclerView).setLayerType(
                    View.LAYER_TYPE_HARDWARE, null)
            (findCachedViewById(ViewIds.recyclerView) as NoScrollRecyclerView).alpha = 1.0f
            (findCachedViewById(ViewIds.recyclerView) as NoScrollRecyclerView).clearAnimation()
            val animate = ViewCompat.animate(findCachedViewById(ViewIds.recyclerView) as NoScrollRecyclerView)
            animate.alpha(0.0f)
            animate.duration = 200L
            AnimationHelper.setAnimationListener(animate, HideEndListener(this))
            animate.start()
        }
        dismissCallback().onDismiss()
    }

    fun setupDismissOnClick() {
        (findCachedViewById(ViewIds.container) as FrameLayout)
                .setOnClickListener { dismissCard() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsTracker.trackScreen(activity, "Priority Dialog screen")

        val cardView = findCachedViewById(ViewIds.cardView) as CardView
        if (isAdded) {
            // The card serves as both the observed view and the positioned view, and the
            // fragment's root view receives the hardware layer.
            cardView.viewTreeObserver.addOnGlobalLayoutListener(PriorityDialogRevealListener(
                    this,
                    cardView,
                    this,
                    cardView,
                    this, view))
        }
    }

    override fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    override fun getLayoutId(): Int =
        R.layout.dialog_priority

    override fun usesTransparentStatus(): Boolean {
        return false
    }

    /**
     * The map is created on first use. A miss, or a cached null, triggers findViewById on the
     * current root view. With no root view yet, it returns null and caches nothing.
     */
    override fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val rootView = this.view ?: return null
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Emptying the cache after super drops references into the destroyed hierarchy, so a recreated
     * view is looked up afresh.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewByIdCache()
    }

    companion object {
        /**
         * The fully qualified class name is used both as the result key and as className, so
         * setResultValue and readers of resultKey() agree.
         */
        private val TAG = PriorityDialog::class.java.name
        fun resultKey(): String = TAG

        val className: String
            get() = TAG

    }
}
