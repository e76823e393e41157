package com.garmevex.dictate.ui.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewTreeObserver
import androidx.cardview.widget.CardView
import androidx.core.view.ViewPropertyAnimatorListenerAdapter

/*
 * The reveal and fade of the small card dialogs (TaskEditorDialog, TaskDraftDialog,
 * QueueTaskDialog, PriorityDialog, DocumentTypeDialog, GroupDialog): the animators' update
 * steps, the step that fills a card once it is shown, and the end of the closing fade.
 */

/** Sets the card's corner radius from the animator. */
class CardRadiusUpdateListener(private val cardView: CardView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        cardView.radius = animation.animatedValue as Float
    }
}

/** Scales the card from the animator. */
class ScaleUpdateListener(private val view: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        view.scaleX = animation.animatedValue as Float
        view.scaleY = animation.animatedValue as Float
    }
}

/** Fades the card from the animator. */
class AlphaUpdateListener(private val view: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        view.alpha = animation.animatedValue as Float
    }
}

/** Fills a card once it is shown and lets a tap beside it close it. */
private fun onCardShown(dialog: BaseDialog, vararg layered: View) {
    if (!dialog.isAdded) return
    layered.forEach { it.setLayerType(View.LAYER_TYPE_NONE, null) }
    when (dialog) {
        is TaskDraftDialog -> {
            dialog.setupAdapter()
            dialog.setOutsideClickListener()
        }
        is TaskEditorDialog -> dialog.setupContainerClick()
        is QueueTaskDialog -> {
            dialog.bindTaskArguments()
            dialog.enableDismissOnOutsideClick()
        }
        is PriorityDialog -> {
            dialog.setupRecyclerView()
            dialog.setupDismissOnClick()
        }
    }
}

/** The end of a card's reveal (radius, scale and fade together). */
class RevealEndListener(
    private val value: View,
    private val dialog: BaseDialog,
    private val view: View,
    private val revealListener: ViewTreeObserver.OnGlobalLayoutListener
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onCardShown(dialog, value, view)
    }
}

/** The end of a card's plain fade-in (TaskEditorDialog). */
class FadeEndListener(
    private val dialog: TaskEditorDialog,
    private val cardView: View,
    private val revealListener: ViewTreeObserver.OnGlobalLayoutListener
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onCardShown(dialog, cardView)
    }
}

/** The end of a card's plain fade-in (TaskDraftDialog). */
class AlphaEndListener(
    private val dialog: TaskDraftDialog,
    private val cardView: View,
    private val revealListener: ViewTreeObserver.OnGlobalLayoutListener
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onCardShown(dialog, cardView)
    }
}

/** The end of a card's plain fade-in (PriorityDialog, DocumentTypeDialog, GroupDialog). */
class RevealFadeEndListener(
    private val dialog: BaseDialog,
    private val cardView: View,
    private val revealListener: ViewTreeObserver.OnGlobalLayoutListener
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onCardShown(dialog, cardView)
    }
}

/** The end of QueueTaskDialog's reveal. */
class CardRevealEndListener(private val dialog: QueueTaskDialog, private val cardView: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onCardShown(dialog, cardView)
    }
}

/** The end of QueueTaskDialog's plain fade-in. */
class FadeRevealEndListener(private val dialog: QueueTaskDialog, private val cardView: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onCardShown(dialog, cardView)
    }
}

/** The end of a card's closing fade: the dialog goes. */
class HideEndListener(private val dialog: BaseDialog) : ViewPropertyAnimatorListenerAdapter() {
    override fun onAnimationEnd(view: View) {
        if (!dialog.isAdded) return
        view.setLayerType(View.LAYER_TYPE_NONE, null)
        dialog.close()
    }
}

