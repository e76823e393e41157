/*
 * Checks task attachments through two presenters that use one server. The screen presenter lists,
 * includes and downloads a task's attachments, and the upload presenter sends files. The service
 * object passes the uploader's start and finish reports to the screen presenter's
 * updateTaskAttachment, so an upload shows up in the screen's list. setUp stores a user with a
 * token the server issued, loads task 101's attachments and then clears the log, so each test sees
 * only its own events.
 */
package com.garmevex.dictate.rules.presenter

import android.net.Uri
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.TaskAttachmentsRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.garmevex.dictate.rules.helper.TaskAttachmentChange
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.NotesAttachmentsRoutes
import stubserver.StubServer
import java.io.File
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class TaskAttachmentsPresenterTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var error: ErrorMessage? = null
    /**
     * Gets each download progress value the view reports.
     */
    private val progress = mutableListOf<Int>()

    private val presenter = TaskAttachmentsPresenter(TaskAttachmentsRepository(OkHttpClientManager()))
    private val uploader = TaskAttachmentUploadPresenter(TaskAttachmentsRepository(OkHttpClientManager()))

    private val view = object : TaskAttachmentsPresenter.TaskAttachmentsView {
        override fun ready() = true
        override fun notifyInvalidToken() { events += "invalidToken" }
        override fun onDownloadTaskAttachmentStarted() { events += "downloadStarted" }
        override fun onDownloadTaskAttachmentProgress(progress: Int) { this@TaskAttachmentsPresenterTest.progress += progress }
        override fun onDownloadTaskAttachmentCompleted(taskAttachment: TaskAttachment) { events += "downloaded ${taskAttachment.id}" }
        override fun onDownloadTaskAttachmentError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "downloadError"
        }
        override fun onTaskAttachmentsLoaded(paginationError: Boolean) { events += "loaded empty=$paginationError" }
        override fun onError(errorMessage: ErrorMessage, paginationError: Boolean) { events += "error" }
        override fun onTaskAttachmentInsertedOrUpdated(position: Int, change: TaskAttachmentChange) { events += "$change $position" }
        override fun onDeleteTaskAttachmentError(errorMessage: ErrorMessage) { events += "deleteError" }
        override fun onIncludeTaskAttachmentError(errorMessage: ErrorMessage, taskAttachment: TaskAttachment) {
            error = errorMessage
            events += "includeError"
        }
    }

    // The upload service's part: it hands the uploader's reports to the screen, as its broadcasts do.
    private val service = object : TaskAttachmentUploadPresenter.TaskAttachmentUploadView {
        override fun onTaskAttachmentUploadStarted(taskAttachment: TaskAttachment) = presenter.updateTaskAttachment(taskAttachment)
        override fun onTaskAttachmentUploaded(taskAttachment: TaskAttachment) = presenter.updateTaskAttachment(taskAttachment)
        // Opens the file straight from the uri's path; the uploads in these tests use file uris.
        override fun openInputStream(uri: Uri): InputStream? = File(uri.path!!).inputStream()
        override fun onError(errorMessage: ErrorMessage) { events += "uploadError" }
        override fun notifyInvalidToken() { events += "invalidToken" }
    }

    @Before
    fun setUp() {
        serverAddress = server.address
        val ann = server.users().first { it.getInt("id") == 1 }
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(User(id = 1, name = "Ann Lee", token = server.issueToken(ann)))
        }
        presenter.attachView(view)
        uploader.attachView(service)
        // The first event, which comes from this load, is awaited before clearing, so it cannot
        // land in a test's log.
        presenter.loadData(101)
        awaitEvents(events, 1)
        events.clear()
    }

    @After
    fun tearDown() {
        Realm.getDefaultInstance().deleteAll()
        serverAddress = defaultAddress
        server.close()
    }

    @Test
    fun aFailedUploadWaitsInItsFolderAndIsSentByTheCheck() {
        val uploads = folder.newFolder("uploads")
        // A small file whose only text is a PDF header line, named with the .pdf extension.
        val report = folder.newFile("report.pdf").apply { writeText("%PDF-1.4") }
        // Nothing is expected to answer on port 1 of the loopback address, so the upload fails;
        // the second event must be the uploader's error.
        serverAddress = "http://127.0.0.1:1"
        uploader.upload(uploads, Uri.fromFile(report), report.name, 101, true)
        assertEquals("uploadError", awaitEvents(events, 2)[1])

        serverAddress = server.address
        // A true result means a failed upload was still waiting in the folder and has been sent;
        // the next check returns false once nothing is left.
        assertTrue(uploader.checkPendingTaskAttachments(uploads))
        awaitEvents(events, 4)
        // The list must now hold the report as included, with an id above 0.
        assertTrue(presenter.taskAttachments.any { it.originalFileName == "report.pdf" && it.include && it.id > 0 })
        assertFalse(uploader.checkPendingTaskAttachments(uploads))
    }

    @Test
    fun anImageCannotBeIncluded() {
        val png = presenter.taskAttachments[1]
        // The local check already refuses the image, but includeTaskAttachment still asks the
        // server, and the test expects the server's 422 as an include error.
        assertFalse(presenter.canTaskAttachmentBeIncluded(png))
        presenter.includeTaskAttachment(png, true)
        assertEquals(listOf("includeError"), awaitEvents(events, 1))
        assertEquals(422, error!!.code)
    }

}
