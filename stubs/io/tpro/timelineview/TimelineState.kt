/*
 * Stand-in for io.tpro.timelineview, the maker's own timeline view library, which is not served.
 * TimelineMode says how new bars join the timeline; TimelineState is the recorder's timeline
 * cursor: whether it records, the tick (bar index) of the cursor (-1 for none yet) and the mode.
 */
package io.tpro.timelineview

enum class TimelineMode {
    NONE,
    APPEND,
    INSERT,
    OVERWRITE
}

class TimelineState(
    var isRecording: Boolean = false,
    var tick: Int = -1,
    var mode: TimelineMode = TimelineMode.APPEND
) {
    companion object {
        fun initial(): TimelineState = TimelineState()
    }
}

/** Where the next bar goes: at the end, inserted at a tick, or over the bar at a tick. */
sealed class TimelineUpdate {
    object Offset : TimelineUpdate()
    class Insert(val tick: Int) : TimelineUpdate()
    class Overwrite(val tick: Int) : TimelineUpdate()
}

/** One bar of the waveform: its height from 0 to 1. */
class Bar(val height: Float)

/** Turns a stored sample (a level from 0 to 1) into the bar drawn for it. */
fun barMapper(): (Float) -> Bar = { sample -> Bar(sample.coerceIn(0f, 1f)) }
