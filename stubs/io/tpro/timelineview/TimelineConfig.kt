/*
 * Stand-in for io.tpro.timelineview, the maker's own timeline view library, which is not served.
 * TimelineConfig holds the folder where the timeline keeps its files.
 */
package io.tpro.timelineview

import java.io.File

object TimelineConfig {
    private var directory: File? = null

    @JvmStatic
    fun setFilesDir(dir: File) {
        directory = dir
    }

    @JvmStatic
    fun getFilesDir(): File? = directory
}
