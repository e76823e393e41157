package com.garmevex.dictate.ui.fragment

/**
 * Base of the home screen's tabs (drafts, queue, approval).
 */
abstract class BaseFragment : BaseDictateFragment() {

    /**
     * Drops the views a tab keeps looked up by id, once its view is destroyed.
     */
    open fun clearFindViewByIdCache() {}
}
