package com.garmevex.dictate.service.taskQueueBuilder

import io.tpro.timelineview.Bar
import io.tpro.timelineview.TimelineMode

/**
 * The recorder screen bound to RecorderService: it redraws the timeline the service restores.
 */
interface RecorderListener {
    fun restoreTimeline(bars: List<Bar>, isRecording: Boolean, tickCount: Int, tick: Int, mode: TimelineMode)

    /** True while the screen is in the foreground. */
    fun isVisible(): Boolean
}
