/*
 * Stand-in for the materialshowcaseview library (uk.co.deanwild.materialshowcaseview), which is not
 * served: a hint laid over the activity that dims the screen around a target view and shows a text
 * and a dismiss button. A single-use showcase shows once per id; PrefsManager remembers it.
 */
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class MaterialShowcaseView(context: Context) : FrameLayout(context) {

    var target: View? = null
    var maskColour: Int = 0xDD335075.toInt()
    var circleShape = false
    var dismissOnTouch = false
    var prefsManager: PrefsManager? = null

    val contentTextView = TextView(context)
    val dismissButton = Button(context)

    private val eraser = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    init {
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(contentTextView)
            addView(dismissButton)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        dismissButton.setOnClickListener { hide() }
        setOnClickListener { if (dismissOnTouch) hide() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(maskColour)
        val target = target ?: return
        val bounds = Rect()
        target.getGlobalVisibleRect(bounds)
        val origin = IntArray(2).also { getLocationOnScreen(it) }
        bounds.offset(-origin[0], -origin[1])
        if (circleShape) {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), maxOf(bounds.width(), bounds.height()) / 2f, eraser)
        } else {
            canvas.drawRect(bounds, eraser)
        }
    }

    fun isShowing(): Boolean = parent != null

    /** Shows the hint over the activity, unless it is single-use and was shown before. */
    fun show(activity: Activity): Boolean {
        // The hint is added to the decor view and shown at once, with no delay or fade-in, where
        // the library by default fades it in.
        val prefs = prefsManager
        if (prefs != null && prefs.hasFired()) return false
        (activity.window.decorView as ViewGroup).addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        prefs?.setFired()
        return true
    }

    /**
     * Removes the view at once, where the library by default fades it out first and then tells any
     * dismiss listeners set on it.
     */
    fun hide() {
        (parent as? ViewGroup)?.removeView(this)
    }

    class Builder(private val activity: Activity) {
        private val showcaseView = MaterialShowcaseView(activity)

        fun setTarget(target: View) = apply { showcaseView.target = target }

        fun setMaskColour(maskColour: Int) = apply { showcaseView.maskColour = maskColour }

        fun withCircleShape() = apply { showcaseView.circleShape = true }

        fun setDismissText(resId: Int) = apply { showcaseView.dismissButton.text = activity.getString(resId) }

        fun setContentText(resId: Int) = apply { showcaseView.contentTextView.text = activity.getString(resId) }

        fun setDismissOnTouch(dismissOnTouch: Boolean) = apply { showcaseView.dismissOnTouch = dismissOnTouch }

        fun singleUse(showcaseId: String) = apply { showcaseView.prefsManager = PrefsManager(activity, showcaseId) }

        fun build(): MaterialShowcaseView = showcaseView

        fun show(): MaterialShowcaseView = showcaseView.also { it.show(activity) }
    }
}
