/*
 * Checks that DeleteTaskPresenter removes, for a given uuid, the TaskQueue record and that
 * dictation's files in the master file directory, and leaves other dictations alone. Before each
 * test, three queues are stored and the directory is emptied and refilled with fixed files. left()
 * then reports what remains of both.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.repository.DeleteTaskRepository
import com.garmevex.dictate.util.FileDirectories
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeleteTaskPresenterTest {
    private val dir = FileDirectories.masterFileDir(RuntimeEnvironment.getApplication())
    private val events = mutableListOf<String>()
    private val presenter = DeleteTaskPresenter(DeleteTaskRepository()).apply {
        attachView(object : DeleteTaskPresenter.DeleteTaskView {
            override fun showError(errorMessage: ErrorMessage) { events += "error" }
            override fun showTaskDeleted() { events += "deleted" }
        })
    }

    @Before
    fun storeDictations() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            // Clearing TaskQueue first keeps records from earlier tests out of the remaining list.
            it.delete(TaskQueue::class.java)
            it.copyToRealmOrUpdate(TaskQueue(uuid = "uuid-a", idAtServer = 11))
            it.copyToRealmOrUpdate(TaskQueue(uuid = "uuid-b", idAtServer = 12))
            // uuid-c has no idAtServer, unlike the other two.
            it.copyToRealmOrUpdate(TaskQueue(uuid = "uuid-c"))
        }
        realm.close()
        File(dir).listFiles()?.forEach { it.deleteRecursively() }
        // uuid-a gets three files of different kinds, while the other uuids get one each; each
        // file holds its own name.
        listOf("uuid-a_0.opus", "uuid-a.wav", "uuid-a_log.txt", "uuid-b_0.opus", "uuid-c_0.opus").forEach { File(dir, it).writeText(it) }
    }

    private fun left(): Pair<List<String>, List<String>> {
        val realm = Realm.getDefaultInstance()
        val uuids = realm.where(TaskQueue::class.java).findAll().map { it.uuid }.sorted()
        realm.close()
        // Both lists are sorted, so the comparison does not depend on directory or query order.
        return File(dir).list()!!.sorted() to uuids
    }

    @Test
    fun byUuidTheDictationsFilesAndRecordGo() {
        presenter.deleteTask(dir, "uuid-a")
        // Waiting for the first event before the second call keeps the two deletions in sequence.
        awaitEvents(events, 1)
        // A uuid that no record or file carries still reports deleted and removes nothing, as the
        // final state below shows.
        presenter.deleteTask(dir, "")
        assertEquals(listOf("deleted", "deleted"), awaitEvents(events, 2))
        assertEquals(listOf("uuid-b_0.opus", "uuid-c_0.opus") to listOf("uuid-b", "uuid-c"), left())
    }
}
