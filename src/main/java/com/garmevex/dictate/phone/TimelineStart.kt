package com.garmevex.dictate.phone

import android.content.Context
import io.tpro.timelineview.TimelineView

/** Starts the timeline's sample store of the dictation, where the recorder's timeline keeps it. */
fun checkTimelineStart(context: Context, uuid: String) = TimelineView.start(context.filesDir, uuid)
