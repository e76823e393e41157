/*
 * Supplies, as a no-argument function, a colour from the preview sheet callback's blendColors,
 * given the white and black colour resources.
 */
package com.garmevex.dictate.ui.fragment

import androidx.core.content.ContextCompat
import com.garmevex.cappagh.dictate.R

/**
 * Mixes white and black with a factor of 0.7.
 */
internal class BottomSheetCallbackBlend(private val callback: PreviewSheetCallback) : Function0<Int> {
    override fun invoke(): Int {
        // Both colours are resolved again on each call; requireContext throws if the fragment is
        // not attached.
        val white = ContextCompat.getColor(callback.fragment.requireContext(), R.color.white)
        val black = ContextCompat.getColor(callback.fragment.requireContext(), R.color.black)
        return callback.blendColors(white, black, 0.7F)
    }
}
