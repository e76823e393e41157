/*
 * Runs on a global layout pass to place a dialog panel and animate its card into view. Unless the
 * fragment is detached, it first unregisters itself, then positions the panel from the "cy" and
 * "cx" arguments and binds the dialog's click and refresh listeners. Where circular reveal is
 * supported, it plays a reveal, a scale and a fade together; otherwise it plays a plain fade.
 * Either way, this listener instance is handed to the end listener.
 */
package com.garmevex.dictate.ui.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import androidx.cardview.widget.CardView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.util.AnimationFactory
import com.garmevex.dictate.util.DeviceUtils

class DialogRevealListener(
	private val fragment: BaseDialog,
	private val observedView: View,
	private val baseDialog: BaseDialog,
	private val panelView: View,
	private val dialog: DocumentTypeDialog,
	private val layerView: View
) : ViewTreeObserver.OnGlobalLayoutListener {

	@SuppressLint("ObsoleteSdkInt")
	override fun onGlobalLayout() {
		// Returning here skips the removal below, so the listener stays registered and runs again
		// on the next layout pass.
		if (!fragment.isAdded) return

		observedView.viewTreeObserver.run {

			// Both branches detach this listener, so positioning and animation happen once per
			// registration; older platforms only offer the deprecated method name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				removeGlobalOnLayoutListener(this@DialogRevealListener)
			} else {
				removeOnGlobalLayoutListener(this@DialogRevealListener)
			}

			// When arguments exist but lack "cy", Bundle.getInt yields 0, so the panel sits at
			// just the padding offset.
			baseDialog.arguments?.getInt("cy")?.let { cy ->
				val padding: Int = baseDialog.resources.getDimensionPixelSize(R.dimen.adapter_dialog_padding)
				panelView.y = (cy + padding).toFloat()
			}

			if (baseDialog.isLandscape()) {
				val cx: Int? = baseDialog.arguments?.getInt("cx")
				if (cx != null) {
					if (cx != -1) {
						val margin: Int = baseDialog.resources.getDimensionPixelSize(R.dimen.card_view_dialog_margin)
						// Right-aligns the panel a margin before cx, e.g. cx 900, width 300,
						// margin 16 gives x = 584; a cx of -1 leaves x unchanged.
						panelView.x = (cx - panelView.width - margin).toFloat()
					}
				}
			}

			layerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
			dialog.bindClickListeners()
			dialog.bindRefreshListener()

			val view: CardView = dialog.requireView().findViewById(ViewIds.cardView)
			if (dialog.isAdded) {

				view.setLayerType(View.LAYER_TYPE_HARDWARE, null)

				if (DeviceUtils.supportsCircularReveal()) {
					view.visibility = View.VISIBLE
					view.setLayerType(View.LAYER_TYPE_HARDWARE, null)

					view.visibility = View.VISIBLE
					// The reveal ends at the shorter side, e.g. a 400 by 300 card gives 300.
					val finalRadius: Float = kotlin.math.min(view.width, view.height).toFloat()
					val cardView: CardView? = if (view is CardView) view else null
					val initialRadius: Float = cardView?.radius ?: 0f
					val revealAnimator: ValueAnimator? = AnimationFactory.createRevealAnimator(view, finalRadius, initialRadius, true)
					if (cardView != null) {
						revealAnimator?.addUpdateListener(CardRadiusUpdateListener(view))
					}

					// Grow the card from its top-right corner
					view.pivotX = view.width.toFloat()
					view.pivotY = 0f
					// The starting scale matches the scale animator's first value, so the first
					// frame does not jump.
					view.scaleX = 0.001f
					view.scaleY = 0.001f
					val scaleAnimator: ValueAnimator = ValueAnimator.ofFloat(0.001f, 1f).apply {

						interpolator = AccelerateInterpolator()

						addUpdateListener(ScaleUpdateListener(view))
					}

					view.alpha = 0.0f
					val fadeAnimator: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
						duration = 90L
						setDuration(90L)
						addUpdateListener(AlphaUpdateListener(view))
					}

					val animatorSet = AnimatorSet().apply {
						if (revealAnimator != null) {
							playTogether(revealAnimator, scaleAnimator, fadeAnimator)
						} else {
							playTogether(scaleAnimator, fadeAnimator)
						}
						// AnimatorSet.setDuration applies to every child, so the 90 ms fade also
						// runs for 180 ms.
						duration = 180L
						addListener(RevealEndListener(
							value = view,
							dialog = dialog,
							view = view,
							revealListener = this@DialogRevealListener
						))
					}
					animatorSet.start()
				} else {
					view.alpha = 0.0f
					view.visibility = View.VISIBLE
					// This fallback fades the card in over 200 ms without a reveal or scale.
					val fadeInAnimator: ObjectAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 1.0f).apply {
						duration = 200L
						addListener(RevealFadeEndListener(dialog, view, this@DialogRevealListener))
					}
					fadeInAnimator.start()
				}
			}
		}
	}
}
