/*
 * Shows a card at coordinates taken from the fragment arguments, reveals it with an animation and
 * lists notes and attachments actions for a Task. onViewCreated waits for the first layout pass,
 * places the card from "cx" and "cy", then runs either a radius, scale and alpha reveal or a plain
 * fade. Tapping an option records its position as the result under getTag() and fades the list out
 * through dismissCard. All view lookups go through findCachedView, whose per-id cache is emptied
 * in onDestroyView.
 */
package com.garmevex.dictate.ui.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.task.adapter.SmallDialogAdapter
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.AnimationFactory
import com.garmevex.dictate.util.AnimationHelper
import com.garmevex.dictate.util.DeviceUtils
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.ui.view.custom.NoScrollRecyclerView
import java.util.HashMap
import kotlin.math.min

class QueueTaskDialog : BaseDialog() {

    /**
     * Set from the Task in bindTaskArguments; when true the notes entry reads "add" instead of
     * "view".
     */
    private var hasNoNotes: Boolean = false
    private var hasNoAttachments: Boolean = false
    /**
     * Set by dismissCard and the item click listener, so a second tap during the fade-out records
     * no second result.
     */
    private var isDismissing: Boolean = false

    // Called once the card reveal animation has finished.
    internal fun bindTaskArguments() {
        // Returns quietly when the fragment is detached or has no arguments, but throws when the
        // arguments lack a "task" entry.
        val ctx = context ?: return
        val args = arguments ?: return
        val task = args.getParcelable<Task>("task") ?: throw IllegalStateException("Missing Task object")

        hasNoNotes = !task.hasNotes
        hasNoAttachments = !task.hasAttachments

        // Notes come before attachments, and each is added only when its feature flag is on, so
        // the list holds zero to two items. The clicked position is an index into this list: with
        // notes disabled, position 0 means the attachments entry.
        val options = ArrayList<String>()
        if (FeatureFlags.isNotesEnabled) {
            options.add(
                if (hasNoNotes) {
                    resources.getString(R.string.add_note)
                } else {
                    resources.getString(R.string.view_notes)
                }
            )
        }
        if (FeatureFlags.isAttachmentsEnabled) {
            options.add(
                if (hasNoAttachments) {
                    resources.getString(R.string.add_attachment)
                } else {
                    resources.getString(R.string.view_attachments)
                }
            )
        }

        (findCachedView(ViewIds.recyclerView) as NoScrollRecyclerView).setHasFixedSize(true)
        (findCachedView(ViewIds.recyclerView) as NoScrollRecyclerView).adapter = SmallDialogAdapter(
            options,
            R.drawable.selector_second_level_background,
            ContextCompat.getColor(ctx, R.color.colorAdapterTextPrimary),
            itemClickListener
        )

        // Only these three keys are dropped once the adapter is bound; "task", "cx" and "cy" stay
        // in the bundle.
        args.remove("force_add_notes")
        args.remove("TASK_INDEX")
        args.remove("VIEW_HOLDER_POSITION")
    }

    override fun dismissCard(delay: Long) {
        // Does nothing once the fragment has left its activity, because the cached views may no
        // longer exist.
        if (!isAdded) return
        isDismissing = true
        (findCachedView(ViewIds.container) as FrameLayout).isEnabled = false

        (findCachedView(ViewIds.recyclerView) as NoScrollRecyclerView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        (findCachedView(ViewIds.recyclerView) as NoScrollRecyclerView).alpha = 1.0f
        (findCachedView(ViewIds.recyclerView) as NoScrollRecyclerView).translationY = 0.0f

        val animator = ViewCompat.animate(findCachedView(ViewIds.recyclerView) as NoScrollRecyclerView)
        animator.alpha(0.0f)
        animator.setStartDelay(delay)
        animator.setDuration(200L)
        animator.setInterpolator(AccelerateInterpolator())
        // HideEndListener receives the dialog when the 200 ms fade, started after the given delay,
        // finishes.
        AnimationHelper.setAnimationListener(animator, HideEndListener(this))
        animator.start()
    }

    /**
     * Any tap on the container outside the card dismisses it with no delay.
     */
    fun enableDismissOnOutsideClick() {
        (findCachedView(ViewIds.container) as FrameLayout).setOnClickListener { dismissCard(0L) }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_task_queue
    }

    override fun usesTransparentStatus(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsTracker.trackScreen(activity, "Task Editor Dialog screen")

        // Card and container sizes are known only after layout, so placement happens here; the
        // listener removes itself at once so that later layout passes do not place and reveal the
        // card again.
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!isAdded) return
                (findCachedView(ViewIds.container) as FrameLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)

                val args = arguments
                if (args != null) {
                    // getInt yields 0 when "cx" is absent, putting the card at the left edge.
                    val cx = args.getInt("cx")
                    (findCachedView(ViewIds.cardView) as CardView).x = cx.toFloat()
                }

                val arguments = arguments
                if (arguments != null) {
                    val padding = resources.getDimensionPixelSize(R.dimen.adapter_dialog_padding)
                    // For example, with cy 500, padding 16, card height 300, container height 700
                    // and margin 8: cy becomes 516 and finalHeight 816, which overflows by 116.
                    // adjustedY = 516 - 116 - 8 = 392, so the card's bottom sits at 692, 8 px
                    // above the container's bottom.
                    val cy = arguments.getInt("cy") + padding
                    val finalHeight = cy + (findCachedView(ViewIds.cardView) as CardView).height
                    val containerHeight = (findCachedView(ViewIds.container) as FrameLayout).height
                    // Keep the card inside the container when it would overflow at the bottom
                    if (containerHeight < finalHeight) {
                        val margin = resources.getDimensionPixelSize(R.dimen.card_view_dialog_margin)
                        val adjustedY = cy - (finalHeight - containerHeight) - margin
                        (findCachedView(ViewIds.cardView) as CardView).y = adjustedY.toFloat()
                    } else {
                        (findCachedView(ViewIds.cardView) as CardView).y = cy.toFloat()
                    }

                    val cardView = findCachedView(ViewIds.cardView) as CardView
                    // Checked again because the fragment may have been detached while the card was
                    // being placed.
                    if (!isAdded) return
                    cardView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

                    if (DeviceUtils.supportsCircularReveal()) {
                        cardView.visibility = View.VISIBLE
                        cardView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        cardView.visibility = View.VISIBLE
                        // The reveal radius starts from the card's shorter side.
                        // createRevealAnimator may return null, in which case only scale and alpha
                        // are played.
                        val size = min(cardView.width, cardView.height)
                        val radiusAnimator: ValueAnimator? = AnimationFactory.createRevealAnimator(
                            cardView,
                            size.toFloat(),
                            cardView.radius,
                            true
                        )
                        if (radiusAnimator != null) {
                            radiusAnimator.addUpdateListener(CardRadiusUpdateListener(cardView))
                        }
                        // With the pivot at the top-left corner, the card grows from the point
                        // given by cx and cy toward the bottom right.
                        cardView.setPivotX(0.0f)
                        cardView.setPivotY(0.0f)
                        cardView.setScaleX(0.001f)
                        cardView.setScaleY(0.001f)
                        val scaleAnimator = ValueAnimator.ofFloat(0.001f, 1.0f)
                        scaleAnimator.interpolator = AccelerateInterpolator()
                        scaleAnimator.addUpdateListener(ScaleUpdateListener(cardView))
                        cardView.setAlpha(0.0f)
                        val alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
                        // AnimatorSet.setDuration applies to every child, so the set's 180 ms
                        // replaces this 90 ms value once the set starts.
                        alphaAnimator.setDuration(90L)
                        alphaAnimator.duration = 90L
                        alphaAnimator.addUpdateListener(AlphaUpdateListener(cardView))
                        val animatorSet = AnimatorSet()
                        if (radiusAnimator != null) {
                            animatorSet.playTogether(radiusAnimator, scaleAnimator, alphaAnimator)
                        } else {
                            animatorSet.playTogether(scaleAnimator, alphaAnimator)
                        }
                        animatorSet.duration = 180L
                        animatorSet.addListener(CardRevealEndListener(this@QueueTaskDialog, cardView))
                        animatorSet.start()
                    } else {
                        // Without circular reveal the card only fades in over 200 ms, and
                        // FadeRevealEndListener handles the end.
                        cardView.setAlpha(0.0f)
                        cardView.visibility = View.VISIBLE
                        val alphaAnimator = ObjectAnimator.ofFloat(cardView, View.ALPHA, 0.0f, 1.0f)
                        alphaAnimator.duration = 200L
                        alphaAnimator.addListener(FadeRevealEndListener(this@QueueTaskDialog, cardView))
                        alphaAnimator.start()
                    }
                }
            }
        }

        (findCachedView(ViewIds.container) as FrameLayout).viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    private val itemClickListener = View.OnClickListener { view ->
        val position = view.tag as? Int ?: -1
        if (!isDismissing && position != -1) {
            isDismissing = true
            val container = findCachedView(ViewIds.container) as FrameLayout
            container.isEnabled = false
            // The item is highlighted and the result stored before the fade starts, so the caller
            // receives the position even while the list is still animating.
            val adapter = (findCachedView(ViewIds.recyclerView) as NoScrollRecyclerView).adapter as? SmallDialogAdapter
            adapter?.selectItem(position)
            setResultValue(QueueTaskDialog.getTag(), position)
            dismissCard(0L)
        }
    }

    private var viewCache: HashMap<Int, View>? = null
    /**
     * Views are looked up once per id and kept until clearFindViewByIdCache. On a cache miss it
     * returns null if the fragment has no view; requireViewById throws if the id is missing from
     * the layout.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        val cached = viewCache!![id] ?: run {
            val v = view
            if (v == null) {
                return null
            }
            v.requireViewById<View>(id).also { viewCache!![id] = it }
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache stops a recreated view hierarchy from receiving views of the
        // destroyed one.
        clearFindViewByIdCache()
    }

    override fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    companion object {
        /**
         * The fully qualified class name is used both as the result key and as the dialog tag, so
         * resultKey, dialogTag and getTag return the same string.
         */
        private val TAG: String = QueueTaskDialog::class.java.name
        fun resultKey(): String = TAG
        fun dialogTag(): String = TAG

        fun getTag(): String {
            return TAG
        }
    }
}
