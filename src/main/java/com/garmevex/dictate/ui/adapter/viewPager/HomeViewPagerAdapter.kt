/*
 * Maps the home pager's positions to tab kinds. pages holds only the kinds that are switched on,
 * always in draft, queue, approval order. Each kind's value picks both the fragment getItem builds
 * and the entry of titles used as the page title. With both flags off there is one page, the
 * queue.
 */
package com.garmevex.dictate.ui.adapter.viewPager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.garmevex.dictate.ui.fragment.ApprovalFragment
import com.garmevex.dictate.ui.fragment.DraftFragment
import com.garmevex.dictate.ui.fragment.QueueFragment

/**
 * The home screen's pages: Drafts when drafts are enabled, the Queue always, Approval when
 * approval is enabled. titles are home_tab_bar's order (draft, queue, approval).
 */
class HomeViewPagerAdapter(
    fm: FragmentManager,
    private val draftEnabled: Boolean,
    private val approvalEnabled: Boolean,
    private val titles: Array<String?>
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * For example, draftEnabled false and approvalEnabled true gives [1, 2]. Position 0 is then
     * the queue, titled titles[1], and position 1 is approval, titled titles[2].
     */
    private val pages: List<Int> = listOfNotNull(
        if (draftEnabled) DRAFT else null,
        QUEUE,
        if (approvalEnabled) APPROVAL else null
    )

    fun hasSameTabs(draftEnabled: Boolean, approvalEnabled: Boolean): Boolean =
        this.draftEnabled == draftEnabled && this.approvalEnabled == approvalEnabled

    override fun getCount(): Int = pages.size

    override fun getItem(position: Int): Fragment = when (pages[position]) {
        DRAFT -> DraftFragment()
        APPROVAL -> ApprovalFragment()
        else -> QueueFragment()
    }

    override fun getPageTitle(position: Int): CharSequence? = titles.getOrNull(pages[position])

    private companion object {
        const val DRAFT = 0
        const val QUEUE = 1
        const val APPROVAL = 2
    }
}
