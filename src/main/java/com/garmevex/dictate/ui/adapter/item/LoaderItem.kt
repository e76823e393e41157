package com.garmevex.dictate.ui.adapter.item

/**
 * The row at the end of a paged list while the next page loads.
 */
class LoaderItem : ListItem(3)
