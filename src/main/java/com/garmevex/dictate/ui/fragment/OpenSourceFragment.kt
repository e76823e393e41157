/*
 * Displays the fragment_open_source layout and adds no behaviour of its own.
 */
package com.garmevex.dictate.ui.fragment

import com.garmevex.cappagh.dictate.R

class OpenSourceFragment : BaseDictateFragment() {

    override fun getLayoutResId() = R.layout.fragment_open_source
}
