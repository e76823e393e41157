package com.garmevex.dictate.ui.view.custom

import android.content.Context
import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

/** The settings list's layout: its section headers through the sticky-headers layout manager. */
class StickyLayoutManagerWrapper(context: Context, headerHandler: StickyHeaderHandler) :
    StickyLayoutManager(context, headerHandler)
