/*
 * Stand-in for the stickyheaders library (com.brandongogetap.stickyheaders), which is not served:
 * what an adapter hands StickyLayoutManager, its items in adapter order (headers are StickyHeader).
 */
package com.brandongogetap.stickyheaders.exposed

interface StickyHeaderHandler {
    fun getAdapterData(): List<*>
}
