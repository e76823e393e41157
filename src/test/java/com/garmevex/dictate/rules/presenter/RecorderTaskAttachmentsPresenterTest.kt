/*
 * Checks which attachments of a recording may go into the document. presenter() seeds a task queue
 * with one PDF and one JPG attachment, both not included, and returns a presenter attached to a
 * view that logs each load. The test expects the PDF to be includable and the image not, and the
 * include to be written back to Realm.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.repository.RecorderRepository
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecorderTaskAttachmentsPresenterTest {
    private val events = mutableListOf<String>()
    private val view = object : RecorderTaskAttachmentsPresenter.RecorderTaskAttachmentsView {
        override fun ready() = true
        override fun onTaskAttachmentsLoaded(empty: Boolean) { events += "loaded empty=$empty" }
    }

    private fun presenter(): RecorderTaskAttachmentsPresenter {
        Realm.getDefaultInstance().executeTransaction {
            // copyToRealmOrUpdate replaces any row with uuid rec-1, so calling presenter() again
            // resets both attachments to not included.
            it.copyToRealmOrUpdate(TaskQueue(uuid = "rec-1", attachments = RealmList<TaskAttachment>().apply {
                add(TaskAttachment(id = 0, format = "pdf", originalFileName = "letter.pdf", include = false))
                add(TaskAttachment(id = 1, format = "jpg", originalFileName = "photo.jpg", include = false))
            }))
        }
        return RecorderTaskAttachmentsPresenter(RecorderRepository(), RuntimeEnvironment.getApplication())
            .also { it.attachView(view) }
    }

    @After
    fun tearDown() {
        Realm.getDefaultInstance().deleteAll()
    }

    @Test
    fun onlyAPdfGoesIntoTheDocument() {
        val presenter = presenter()
        presenter.loadData("rec-1")
        // Ids and list positions are the same here (0 is the PDF, 1 the JPG), so this test cannot
        // tell which of the two the argument means.
        assertTrue(presenter.canTaskAttachmentBeIncluded(0))
        assertFalse(presenter.canTaskAttachmentBeIncluded(1))
        presenter.includeTaskAttachment(0, true)
        assertTrue(Realm.getDefaultInstance().where(TaskQueue::class.java).findFirst()!!.attachments[0].include)
        // Two loads are expected, one from loadData and one after includeTaskAttachment, and both
        // report a non-empty list.
        assertEquals(listOf("loaded empty=false", "loaded empty=false"), events)
    }
}
