package com.garmevex.dictate.ui.fragment

import com.garmevex.dictate.util.Product

// Tells whether the code "cappagh" belongs to the BEACON or SPEECH_WRITE products
internal object ProductCodeCheck : (() -> Boolean) {

    /**
     * True only on exact equality with one of the two product codes.
     */
    override fun invoke(): Boolean = "cappagh" in arrayOf(
        Product.BEACON,
        Product.SPEECH_WRITE
    ).map(Product::code)
}
