package com.garmevex.dictate.ui.dialog

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.util.Product
import com.garmevex.dictate.common.util.setListener
import com.garmevex.dictate.ui.activity.HomeActivity

abstract class BaseDialog : DialogFragment() {
    /**
     * Resolved on first use, not at construction. It throws ClassCastException if the host
     * activity is not a HomeActivity.
     */
    val navigator: DialogHelper by lazy { (activity as HomeActivity).router }

    open fun usesTransparentStatus(): Boolean = false

    /**
     * Issues a request to dismiss the dialog fragment.
     */
    open fun dismissCard(delay: Long = 0) = close(delay)

    /**
     * Closes the dialog at once. The delay is for subclasses that animate out first.
     */
    open fun close(delay: Long = 0) {
        navigator.navigateBack()
    }

    /**
     * False keeps a back press from closing the dialog.
     */
    open fun closeOnBackPressed(): Boolean = true

    /**
     * Told when the card starts to go away. Nothing registers for it, so it does nothing.
     */
    fun dismissCallback(): DismissCallback = DismissCallback {}

    /**
     * The view with this id in the dialog's view, or null.
     */
    open fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    /**
     * Drops the views a dialog keeps looked up by id, once its view is destroyed.
     */
    open fun clearFindViewByIdCache() {}

    @LayoutRes
    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The style has to be set in onCreate, before the dialog and its window are created, or
        // the full-screen style is not applied.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        isCancelable = closeOnBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        applyStatusBarColor()

        // The window exists only once the dialog has been created, so the animation is set here
        // rather than in onCreate.
        dialog?.window?.attributes?.run { windowAnimations = R.style.DefaultDialogAnimation }
    }

    /**
     * Animates a view by fading it in or out.
     */
    fun animateView(view: View, fadeInOrOut: Boolean) {
        // fadeInOrOut true fades in (0 to 1) and false fades out (1 to 0). The start alpha is
        // forced so the fade always covers the full range, whatever the view's current alpha.
        view.alpha = if (fadeInOrOut) 0.0f else 1.0f

        val animate = ViewCompat.animate(view)

        animate.withLayer()
        animate.alpha(if (fadeInOrOut) 1.0f else 0.0f)
        animate.setDuration(250)
        animate.setListener({ view.alpha = if (fadeInOrOut) 1.0f else 0.0f })
        animate.start()
    }

    /**
     * Stores the result on the previous back stack entry. Nothing is stored when there is no
     * previous entry.
     */
    fun <T> setResultValue(key: String, value: T) =
        findNavController().previousBackStackEntry?.savedStateHandle?.set(key, value)

    private fun applyStatusBarColor() {
        dialog?.window?.run {

            // True only when one of these three products has the flavor "cappagh".
            val lightStatusBar = arrayOf(Product.BEACON, Product.SPEECH_WRITE, Product.CAPPAGH)
                .map { it.flavor }
                .contains("cappagh")

            val colorResId =
                if (lightStatusBar) {
                    R.color.colorBackgroundSecondary
                } else {
                    R.color.colorPrimaryDark
                }

            setLightStatusBar(lightStatusBar)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(requireContext(), colorResId)

            // Translucent bars are applied only for subclasses that ask for them.
            if (usesTransparentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                )
                setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                )
            }
        }
    }

    private fun Window.setLightStatusBar(enable: Boolean) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older devices keep their
        // flags unchanged.
        if (Build.VERSION.SDK_INT < 23) {
            return
        }

        decorView.apply {

            var flags = systemUiVisibility

            flags = if (enable) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Get bit at SYSTEM_UI_FLAG_LIGHT_STATUS_BAR position,
                // if bit not zero, remove the flag.
                if ((flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0) {
                    // Remove using XOR, note that the bit is already set
                    flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    // The bit is already clear, so systemUiVisibility is not written at all.
                    return
                }
            }

            systemUiVisibility = flags
        }
    }

    fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    fun interface DismissCallback {
        fun onDismiss()
    }
}
