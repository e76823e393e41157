/*
 * Stand-in for the materialshowcaseview library (uk.co.deanwild.materialshowcaseview), which is not
 * served: where a single-use showcase remembers that it was shown, in the shared preferences
 * "material_showcaseview_prefs" under "status_<showcase id>".
 */
package uk.co.deanwild.materialshowcaseview

import android.content.Context

class PrefsManager(context: Context, private val showcaseId: String) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasFired(): Boolean = prefs.getInt(STATUS + showcaseId, SEQUENCE_NEVER_STARTED) == SEQUENCE_FINISHED

    fun setFired() {
        prefs.edit().putInt(STATUS + showcaseId, SEQUENCE_FINISHED).apply()
    }

    companion object {
        const val SEQUENCE_NEVER_STARTED = 0
        const val SEQUENCE_FINISHED = -1
        private const val PREFS_NAME = "material_showcaseview_prefs"
        private const val STATUS = "status_"
    }
}
