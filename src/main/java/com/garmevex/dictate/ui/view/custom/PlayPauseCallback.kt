package com.garmevex.dictate.ui.view.custom

/**
 * Hold and seek gestures on a PlayPauseButton. A listener that has nothing to do for one of them
 * keeps the empty body.
 */
interface PlayPauseCallback {

    fun onHoldStart() {}

    fun onHoldEnd() {}

    /**
     * distancePercent is how far along the button the finger was dragged.
     */
    fun onSeek(distancePercent: Float) {}
}
