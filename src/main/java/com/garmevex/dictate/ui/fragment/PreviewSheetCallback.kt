package com.garmevex.dictate.ui.fragment

import android.view.View
import androidx.core.graphics.ColorUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Dims the signature screen behind its preview sheet as the sheet slides up: from white (sheet
 * hidden) to white blended 70 % towards black (sheet expanded).
 */
class PreviewSheetCallback(val fragment: SignatureFragment) : BottomSheetBehavior.BottomSheetCallback() {

    private val hiddenColor: Int by lazy(BottomSheetCallbackWhite(this))
    private val expandedColor: Int by lazy(BottomSheetCallbackBlend(this))

    /** from blended towards to by ratio (0 gives from, 1 gives to). */
    fun blendColors(from: Int, to: Int, ratio: Float): Int = ColorUtils.blendARGB(from, to, ratio)

    override fun onStateChanged(bottomSheet: View, newState: Int) { }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // slideOffset runs from -1 (hidden) through 0 (collapsed) to 1 (expanded).
        fragment.view?.setBackgroundColor(blendColors(hiddenColor, expandedColor, (slideOffset + 1f) / 2f))
    }
}
