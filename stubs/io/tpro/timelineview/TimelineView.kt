/*
 * Stand-in for io.tpro.timelineview, the maker's own timeline view library, which is not served.
 * TimelineView is the timeline's sample store of one dictation (by uuid): each update adds a
 * level (0 to 1) at the end, inserted at a tick, or over a tick. The samples are kept in memory
 * for every instance pointed at the same uuid, and in the file <uuid>.timeline of the folder given
 * to init, so a restarted recorder finds them again.
 */
package io.tpro.timelineview

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

class TimelineView {
    private var file: File? = null
    private var uuid: String? = null

    /** True once samples are kept for the uuid given to init. */
    val started: Boolean
        get() = uuid?.let { synchronized(store) { store.containsKey(it) } } ?: false

    fun init(filesDir: File, uuid: String) {
        this.uuid = uuid
        file = File(filesDir, "$uuid$SUFFIX")
        synchronized(store) {
            val stored = file?.takeIf { it.canRead() } ?: return
            if (!store.containsKey(uuid)) store[uuid] = read(stored)
        }
    }

    fun hasSamples(): Boolean = samples().isNotEmpty()

    fun samples(): List<Float> = synchronized(store) { uuid?.let { store[it]?.toList() } ?: emptyList() }

    /** Adds the level where the update says; an insert or overwrite past the end appends. */
    fun update(update: TimelineUpdate, level: Float) {
        val uuid = uuid ?: return
        synchronized(store) {
            val samples = store.getOrPut(uuid) { ArrayList() }
            when (update) {
                is TimelineUpdate.Offset -> samples.add(level)
                is TimelineUpdate.Insert ->
                    if (update.tick in 0..samples.size) samples.add(update.tick, level) else samples.add(level)
                is TimelineUpdate.Overwrite ->
                    if (update.tick in samples.indices) samples[update.tick] = level else samples.add(level)
            }
            file?.let { write(it, samples) }
        }
    }

    companion object {
        private const val SUFFIX = ".timeline"
        private val store = HashMap<String, MutableList<Float>>()

        /** Starts an empty sample store for the uuid unless one is kept already. */
        @JvmStatic
        fun start(filesDir: File, uuid: String) {
            synchronized(store) {
                if (!store.containsKey(uuid)) store[uuid] = ArrayList()
                write(File(filesDir, "$uuid$SUFFIX"), store.getValue(uuid))
            }
        }

        /** Deletes the timeline files in dir and forgets their samples. */
        @JvmStatic
        fun deleteTempFiles(dir: File) {
            synchronized(store) {
                dir.listFiles()?.filter { it.name.endsWith(SUFFIX) }?.forEach {
                    store.remove(it.name.removeSuffix(SUFFIX))
                    it.delete()
                }
            }
        }

        private fun read(file: File): MutableList<Float> =
            DataInputStream(file.inputStream().buffered()).use { input ->
                MutableList(input.readInt()) { input.readFloat() }
            }

        private fun write(file: File, samples: List<Float>) {
            file.parentFile?.mkdirs()
            DataOutputStream(file.outputStream().buffered()).use { output ->
                output.writeInt(samples.size)
                samples.forEach { output.writeFloat(it) }
            }
        }
    }
}
