package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose pages are its own child views, as the layout declares them, and whose page
 * titles come from a TabTitleProvider.
 */
class TabViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var delegate: TabTitleProvider? = null
    private val pages = mutableListOf<View>()

    private val pagesAdapter = object : PagerAdapter() {
        override fun getCount(): Int = pages.size

        // The pages stay children of the pager, so they are found by id before its first layout.
        override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position]

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {}

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun getPageTitle(position: Int): CharSequence? = delegate?.getTabTitle(position)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        pages += (0 until childCount).map { getChildAt(it) }
        offscreenPageLimit = pages.size.coerceAtLeast(1)
        adapter = pagesAdapter
    }

    /** The titles change with the provider, so a TabLayout set up with this pager shows its titles. */
    fun setDelegate(tabTitleProvider: TabTitleProvider) {
        delegate = tabTitleProvider
        pagesAdapter.notifyDataSetChanged()
    }
}
