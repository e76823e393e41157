package com.garmevex.dictate.ui.fragment

import androidx.core.content.ContextCompat
import com.garmevex.cappagh.dictate.R

/**
 * Resolves the white colour used by the preview sheet.
 */
internal class BottomSheetCallbackWhite(private val callback: PreviewSheetCallback) : Function0<Int> {
    override fun invoke(): Int {
        // requireContext throws if the fragment is not attached.
        return ContextCompat.getColor(callback.fragment.requireContext(), R.color.white)
    }
}
