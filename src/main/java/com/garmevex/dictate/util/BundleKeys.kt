package com.garmevex.dictate.util

/** Keys of values the screens keep in their saved state. */
object BundleKeys {
    enum class AnimationStateKey(val key: String) {
        REVEAL_ANIMATION_DONE("revealAnimationDone")
    }
}
