package com.garmevex.dictate.ui.fragment

import com.garmevex.dictate.rules.helper.HomeViewState

/**
 * The host activity as the home screen sees it: the current home state.
 */
interface FragmentHost {

    var homeViewState: HomeViewState?
}
