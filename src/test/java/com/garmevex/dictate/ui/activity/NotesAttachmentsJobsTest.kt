/*
 * Runs a logged-in home screen under Robolectric through the notes and attachments of task 101,
 * each opened from a row of its queue card. The tests check both what the lists show and what the
 * stub server then holds. Rows bind and replies arrive asynchronously, so lists are read by
 * polling their attached children for a text. A failed send is made by pointing serverAddress
 * where nothing answers, then restoring server.address before the retry. PickedFiles plays the
 * document provider whose content URI the attachment picker returns.
 */
package com.garmevex.dictate.ui.activity

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskAttachment
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.garmevex.dictate.service.taskAttachment.TaskAttachmentUploadService
import com.garmevex.dictate.ui.dialog.AddTaskNoteDialog
import com.garmevex.dictate.ui.dialog.CameraPhotoDialog
import com.garmevex.dictate.ui.dialog.QueueTaskDialog
import com.garmevex.dictate.ui.fragment.TaskAttachmentsFragment
import com.garmevex.dictate.ui.fragment.TaskNotesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer.Companion.objects
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64

/** A task's notes and attachments, from its card on the home screen's queue, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class NotesAttachmentsJobsTest : TaskJobTest() {
    /**
     * The upload service class the tests here expect the app to start; the attachment tests wait
     * on its work through runServices.
     */
    override val services = listOf<Class<out Service>>(TaskAttachmentUploadService::class.java)

    /** Logs in and opens a row of task 101's card in the queue: 0 its notes, 1 its attachments. */
    private fun openFromQueueCard(row: Int) {
        launchAs()
        queueRow(101).findViewById<View>(R.id.titleNumber).performClick()
        val card = screen(QueueTaskDialog::class.java).find<RecyclerView>(R.id.recyclerView)
        // Card rows bind after a layout pass, and findViewHolderForAdapterPosition returns null
        // until then, so the click waits for the holder at that position.
        runUntil { card.findViewHolderForAdapterPosition(row) != null }
        card.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    }

    /**
     * Only attached children are read, so unbound or scrolled-off rows are absent; a child lacking
     * the view id is dropped by mapNotNull instead of failing.
     */
    private fun texts(list: RecyclerView, id: Int): List<String> =
        list.children.mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }.toList()

    private fun rowWith(list: RecyclerView, id: Int, text: String): View {
        // Waits for the text to appear, then returns the first child showing it; with two rows of
        // the same text, the upper one wins.
        runUntil { text in texts(list, id) }
        return list.children.first { it.findViewById<TextView>(id)?.text?.toString() == text }
    }

    private fun serverNotes(taskId: Int) =
        server.list("taskNotes").objects().filter { it.getInt("taskId") == taskId }.map { it.getString("content") }

    private fun serverAttachments() = server.list("taskAttachments").objects().filter { it.getInt("taskId") == 101 }

    // Notes: read, add, and send again one whose sending failed.
    private fun notesList() = screen(TaskNotesFragment::class.java).find<RecyclerView>(R.id.taskNotesRecyclerView)

    private fun addNote(text: String) {
        // Opens the add dialog, types and saves without waiting, so callers poll the list or the
        // server for the outcome.
        screen(TaskNotesFragment::class.java).find<View>(R.id.addNotesButton).performClick()
        val dialog = screen(AddTaskNoteDialog::class.java)
        dialog.find<EditText>(R.id.taskNotesEditText).setText(text)
        dialog.find<View>(R.id.saveButton).performClick()
    }

    @Test
    fun theNotesOfATaskAreRead() {
        openFromQueueCard(0)
        // The list comparison also fixes the order: the first note is expected above the second.
        runUntil { texts(notesList(), R.id.contentTextView) == listOf("Please check the dosage.", "Dosage checked.") }
        assertTrue(texts(notesList(), R.id.headerTextView)[0].startsWith("Ann Lee"))
        // The note written at 14:30 UTC shows its hour of the day, so an afternoon reads apart from a morning.
        val time = ZonedDateTime.ofInstant(Instant.parse("2026-12-15T14:30:00Z"), ZoneId.systemDefault())
        assertTrue(texts(notesList(), R.id.headerTextView)[0].endsWith(time.format(DateTimeFormatter.ofPattern("HH:mm:ss"))))
    }

    @Test
    fun aNoteAddedIsShownAndOnTheServer() {
        openFromQueueCard(0)
        addNote("Call the patient back.")
        runUntil { "Call the patient back." in serverNotes(101) }
        rowWith(notesList(), R.id.contentTextView, "Call the patient back.")
        assertEquals(R.id.taskNotesFragment, navController.currentDestination?.id)
    }

    @Test
    fun aNoteWhoseSendingFailedIsSentAgainWithATap() {
        openFromQueueCard(0)
        // Waits for the loaded notes first, so the list has come from the server before the server
        // is made unreachable.
        rowWith(notesList(), R.id.contentTextView, "Dosage checked.")
        // Requests now go where nothing answers, so the next note's send fails.
        serverAddress = "http://127.0.0.1:1"
        addNote("Urgent")
        // A lambda, so each poll finds the row again, since the list may rebind and give the note
        // a new view.
        val row = { rowWith(notesList(), R.id.contentTextView, "Urgent") }
        runUntil { row().findViewById<TextView>(R.id.tryAgainFakeButton).text == activity.getString(R.string.try_again) }
        assertFalse("Urgent" in serverNotes(101))

        // The stub server is restored before the tap, so the retry reaches it.
        serverAddress = server.address
        row().performClick()
        runUntil { "Urgent" in serverNotes(101) }
    }

    // Attachments: browse, add a file or a photo, view one, include or exclude it, delete one.
    private fun attachmentsList() = screen(TaskAttachmentsFragment::class.java).find<RecyclerView>(R.id.attachmentsRecyclerView)

    private fun attachmentRow(name: String) = rowWith(attachmentsList(), R.id.fileNameTextView, name)

    private fun tap(name: String) = attachmentRow(name).findViewById<View>(R.id.fileNameTextView).performClick()

    /** Long-presses the attachment's row and picks the option with this label. */
    private fun chooseOption(name: String, label: Int) {
        attachmentRow(name).findViewById<View>(R.id.fileNameTextView).performLongClick()
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The item is found by comparing adapter items with the label's string, so the order of
        // the options doesn't matter.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == activity.getString(label) }, 0)
    }

    private fun latestAlertMessage() =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun theAttachmentsOfATaskAreListed() {
        openFromQueueCard(1)
        // The exact list fixes both the names and their order.
        runUntil { texts(attachmentsList(), R.id.fileNameTextView) == listOf("referral.pdf", "scan.png", "lab.pdf") }
        assertEquals(View.VISIBLE, attachmentRow("referral.pdf").findViewById<View>(R.id.includeTextView).visibility)
    }

    @Test
    fun anImageAttachmentOpensInTheViewer() {
        openFromQueueCard(1)
        tap("scan.png")
        runUntil { navController.currentDestination?.id == R.id.imageViewerFragment }
        // The viewer gets the attachment as a Parcelable argument under TaskAttachment.TAG, read
        // here from the current back stack entry.
        val shown = navController.currentBackStackEntry!!.arguments!!.getParcelable<TaskAttachment>(TaskAttachment.TAG)!!
        assertEquals("scan.png", shown.originalFileName)
    }

    @Test
    fun anIncludedAttachmentIsExcluded() {
        openFromQueueCard(1)
        chooseOption("referral.pdf", R.string.exclude)
        runUntil { attachmentRow("referral.pdf").findViewById<View>(R.id.includeTextView).visibility == View.GONE }
        // Excluding both hides the marker and stores include as false on the server.
        assertFalse(serverAttachments().first { it.getString("originalFileName") == "referral.pdf" }.getBoolean("include"))
    }

    @Test
    fun afterADeleteTheRowsBelowActForTheirOwnAttachment() {
        openFromQueueCard(1)
        chooseOption("scan.png", R.string.delete)
        runUntil { texts(attachmentsList(), R.id.fileNameTextView) == listOf("referral.pdf", "lab.pdf") }
        assertTrue(serverAttachments().none { it.getString("originalFileName") == "scan.png" })

        // lab.pdf, now second, is the one downloaded: the server refuses it, and only its error stays on screen.
        tap("lab.pdf")
        runUntil { latestAlertMessage() == activity.getString(R.string.task_attachment_quarantine) }
        // getShownDialogs keeps every dialog ever shown, so isShowing leaves out a download dialog
        // already dismissed.
        assertTrue(ShadowDialog.getShownDialogs().none {
            it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == activity.getString(R.string.downloading_task_attachment)
        })
    }

    private fun attachmentsButton(id: Int) = screen(TaskAttachmentsFragment::class.java).find<View>(id)

    /**
     * Null until the server holds an attachment of that name.
     */
    private fun uploaded(name: String) = serverAttachments().firstOrNull { it.getString("originalFileName") == name }

    /** Picks the cache folder's file of this name through the system picker, as its provider hands it from this folder. */
    private fun pick(name: String, folder: String = "document") {
        // Registers PickedFiles under the authority of the returned URI before the screen opens,
        // so the app's resolver reaches it.
        Robolectric.setupContentProvider(PickedFiles::class.java, "com.example.documents")
        openFromQueueCard(1)
        attachmentRow("lab.pdf")
        attachmentsButton(R.id.addAttachmentButton).performClick()
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The add button starts an activity for a result; the test answers that same intent with
        // RESULT_OK and a content URI made of folder and name.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.example.documents/$folder/$name")))
        // pick ends once the app asks whether to include the file, naming its type as PDF, and
        // leaves the answer to the caller.
        runUntil { latestAlertMessage() == activity.getString(R.string.include_in_the_document_desc, "PDF") }
    }

    @Test
    fun aFilePickedFromTheSystemPickerIsAddedToTheTask() {
        // The file the provider serves for this name; its text is checked again after upload.
        File(app.cacheDir, "discharge.pdf").writeText("%PDF-1.4 discharge")
        pick("discharge.pdf")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Polls, with the app's services run, until the server holds the file.
        runServices { uploaded("discharge.pdf") != null }
        // Content travels base64-encoded, so decoding must give back the exact text written.
        assertEquals("%PDF-1.4 discharge", String(Base64.getDecoder().decode(uploaded("discharge.pdf")!!.getString("content"))))
        assertTrue(uploaded("discharge.pdf")!!.getBoolean("include"))
        attachmentRow("discharge.pdf")
    }

    @Test
    fun aFileItsProviderCannotOpenStillHasItsTypeAsked() = pick("gone.pdf")

    @Test
    fun aStreamedFileItsProviderGivesNoSizeOfStillHasItsTypeAsked() {
        File(app.cacheDir, "letter.pdf").writeText("%PDF-1.4 letter")
        // Under stream/ the provider's query gives a null size, which the app must get past before
        // asking the type.
        pick("letter.pdf", "stream")
    }

    @Test
    fun aCameraPhotoIsAddedToTheTask() {
        // The shadow application reports permissions as denied until they are granted, so the
        // camera permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openFromQueueCard(1)
        attachmentRow("lab.pdf")
        attachmentsButton(R.id.openCameraButton).performClick()
        screen(CameraPhotoDialog::class.java).find<View>(R.id.takePhotoButton).performClick()

        // The photo is found by its jpg format, since the app chooses its name; single then
        // requires exactly one.
        runServices { serverAttachments().any { it.getString("format") == "jpg" } }
        val photo = serverAttachments().single { it.getString("format") == "jpg" }
        assertTrue(Base64.getDecoder().decode(photo.getString("content")).isNotEmpty())
        attachmentRow(photo.getString("originalFileName"))
    }
}

/**
 * The system's document provider, as its picker hands a file: a content:// address of a file in the cache folder.
 * Under stream/ it gives no size, as a provider serving a pipe or a network stream does.
 */
class PickedFiles : ContentProvider() {
    /**
     * Only the last path segment names the file, so document/ and stream/ serve the same cache
     * file.
     */
    private fun fileOf(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/pdf"
    /**
     * Read-only; a missing file makes ParcelFileDescriptor.open throw FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * One row for whatever columns are asked: SIZE gets the file's length, or null under stream/,
     * and every other column gets the name. A missing file gives a length of 0.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(projection!!.map { if (it == OpenableColumns.SIZE) fileOf(uri).length().takeIf { uri.pathSegments[0] != "stream" } else fileOf(uri).name }) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
