/*
 * Drives HomeActivity's home tabs and task detail through their views against the stub server,
 * checking both what the screen shows and what the server's JSON lists hold afterwards. Each test
 * reaches a screen through helpers that tap a tab, wait for a row or a dialog by running the main
 * looper, and then tap inside it; the result is then polled on the server's "tasks" or
 * "taskDocuments" list until the app's request has landed. Tests that need local state (a stored
 * upload, a draft and its recording) log in, write to Realm and disk, and only then launch and
 * wait for the first sync, so that sync already sees that state. Navigation is checked through
 * navController's current destination and the arguments of the current back-stack entry.
 */
package com.garmevex.dictate.ui.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Parcelable
import android.util.Base64
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.interactor.mixer.Wav
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.RecorderRepository
import com.garmevex.dictate.rules.helper.RECORDING_SAMPLE_RATE
import com.garmevex.dictate.rules.helper.nameOfLayerFile
import com.garmevex.dictate.service.recorderUpload.RecorderUploadService
import com.garmevex.dictate.ui.fragment.ApprovalFragment
import com.garmevex.dictate.ui.fragment.DraftFragment
import com.garmevex.dictate.ui.fragment.HomeFragment
import com.garmevex.dictate.ui.fragment.QueueFragment
import com.garmevex.dictate.ui.view.custom.CustomRichEditor
import com.garmevex.dictate.ui.view.custom.PlayPauseButton
import com.garmevex.dictate.ui.view.custom.PriorityButton
import com.garmevex.dictate.util.FileDirectories
import com.google.android.material.tabs.TabLayout
import io.realm.Realm
import io.realm.RealmList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer.Companion.objects
import java.io.File
import java.time.Instant

/**
 * The jobs of the home tabs (queue, drafts, approval) and of the task detail, from HomeActivity as
 * Robolectric launches it, against the stub server. The screen is tall enough to lay out every row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class HomeTabsJobsTest : HomeJobTest() {
    /**
     * Id of the current navigation destination, or null while there is none.
     */
    private val destination get() = navController.currentDestination?.id

    private fun navHost() = activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment

    /** The list of the home tab at index (0 drafts, 1 queue, 2 approval), shown by tapping its tab. */
    private inline fun <reified F : Fragment> tab(index: Int): RecyclerView {
        // Clicking the tab's own view switches tabs as a user tap would; runFor(300) then lets the
        // switch settle before the fragments are searched.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.view.performClick()
        runFor(300)
        // The tab fragments are children of HomeFragment, which is itself a child of the nav host,
        // so the lookup goes two fragment managers deep; first() throws if no such fragment exists
        // yet.
        val home = navHost().childFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        return home.childFragmentManager.fragments.filterIsInstance<F>().first().requireView().findViewById(R.id.recyclerView)
    }

    /**
     * Only the rows the RecyclerView has attached are its children, which is why the class asks
     * for a tall screen.
     */
    private fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }

    /** What the list shows, row by row: a day's header (#) or a task's title. */
    private fun shown(list: RecyclerView) = children(list).mapNotNull {
        // A row holding a titleNumber gives its title; otherwise a plain TextView is taken as a
        // day header and prefixed with "#"; any other view is dropped. A header "Today" followed
        // by one task row reads "#Today|<title>".
        it.findViewById<TextView>(R.id.titleNumber)?.text?.toString() ?: (it as? TextView)?.let { header -> "#" + header.text }
    }.joinToString("|")

    /** The rows in this order: "#" any day's header, "#text" that header, else a title holding the text. */
    private fun inOrder(list: RecyclerView, vararg rows: String) = assertTrue(shown(list), Regex(rows.joinToString("\\|") {
        // Each expected row becomes a pattern and the patterns are joined by an escaped "|", and
        // matches() needs the whole string to fit, so an extra or missing row fails. "#", "Maria
        // Lopez" give "#[^|]*\|[^#|]*Maria Lopez[^|]*"; the failure message is the shown string
        // itself.
        when {
            // A bare "#" accepts any header text that holds no "|".
            it == "#" -> "#[^|]*"
            // "#text" must be that header exactly, so special characters in the text are escaped.
            it.startsWith("#") -> Regex.escape(it)
            else -> "[^#|]*" + Regex.escape(it) + "[^|]*"
        }
    }).matches(shown(list)))

    /** The day's header drawn over the top of the list: the last text the list draws. */
    private fun drawnTopHeader(list: RecyclerView): String = shadowOf(Canvas(Bitmap.createBitmap(list.width, list.height,
        Bitmap.Config.ARGB_8888)).also { list.draw(it) }).let { it.getDrawnTextEvent(it.textHistoryCount - 1).text }

    private fun row(list: RecyclerView, name: String): View {
        // Rows are bound asynchronously, so this waits until one whose title contains the name is
        // attached; a name matching several rows returns the first one laid out.
        runUntil { children(list).any { it.findViewById<TextView>(R.id.titleNumber)?.text?.contains(name) == true } }
        return children(list).first { it.findViewById<TextView>(R.id.titleNumber)?.text?.contains(name) == true }
    }

    /** The view of the dialog on top, once it is the destination given and shows. */
    private fun dialog(destinationId: Int): View {
        // Both checks are needed: the destination can change before the dialog fragment is added,
        // and a DialogFragment on top alone could be a different dialog.
        runUntil { destination == destinationId && navHost().childFragmentManager.fragments.lastOrNull() is DialogFragment }
        // Gives the dialog half a second to finish showing before its views are used.
        runFor(500)
        return navHost().childFragmentManager.fragments.last().requireView()
    }

    /** Taps the row at position of a small card (priority, upload, task or draft options). */
    private fun tapCardRow(card: View, position: Int) {
        val rows = card.findViewById<RecyclerView>(R.id.recyclerView)
        // Card rows are identified by their tag, compared with the position; this waits for that
        // row to be attached before clicking it.
        runUntil { children(rows).any { it.tag == position } }
        children(rows).first { it.tag == position }.performClick()
    }

    /**
     * The server task with that id; throws NoSuchElementException if none exists.
     */
    private fun serverTask(id: Int) = server.list("tasks").objects().first { it.getInt("id") == id }

    /**
     * The server document whose taskId matches; throws if none exists.
     */
    private fun document(taskId: Int) = server.list("taskDocuments").objects().first { it.getInt("taskId") == taskId }

    /**
     * The document WebView's last loaded data is Base64 and is decoded to the HTML shown; an empty
     * string stands for no WebView on screen or nothing loaded yet.
     */
    private fun preview(): String = activity.findViewById<WebView?>(R.id.documentWebView)?.let { shadowOf(it).lastLoadData }
        ?.let { String(Base64.decode(it.data, Base64.DEFAULT)) } ?: ""

    /** The time a row's play button shows, as the button saves it. */
    private fun timerText(row: View) = SparseArray<Parcelable>().let {
        // The button's saved state, written into a SparseArray keyed by view id, is the one place
        // the timer text is read from.
        row.findViewById<PlayPauseButton>(R.id.playPause).saveHierarchyState(it)
        (it[R.id.playPause] as PlayPauseButton.SavedState).timerText
    }

    private fun openFromApproval(name: String) {
        launchAs()
        row(tab<ApprovalFragment>(2), name).findViewById<View>(R.id.titleNumber).performClick()
        // Waits for a non-empty preview as well as the destination, so callers can read the
        // document's HTML at once.
        runUntil { destination == R.id.taskDetailFragment && preview().isNotEmpty() }
    }

    /** A draft as the recorder keeps it: its dictation with one recorded take, and its row. */
    private fun saveDraft(uuid: String, name: String, millis: Long) {
        val realm = Realm.getDefaultInstance()
        // The TaskQueue is given one Layer and stored before RecorderRepository.saveDraft runs on
        // it.
        val taskQueue = TaskQueue(uuid = uuid, userId = 1, priority = 2, subject = Subject(name = name, visitorId = "V2001"),
            layers = RealmList<Layer>().apply { add(Layer(0, 0, 0, millis)) })
        realm.executeTransaction { it.copyToRealmOrUpdate(taskQueue) }
        RecorderRepository().saveDraft(realm, taskQueue, millis)
        val dir = File(FileDirectories.getFileDir(app)).apply { mkdirs() }
        // The take's WAV holds RECORDING_SAMPLE_RATE × millis / 1000 silent samples, so a 75_000
        // ms draft gets 75 seconds of audio at that rate; the directory is created first in case
        // it is missing.
        Wav.write(File(dir, nameOfLayerFile(uuid, 0)), RECORDING_SAMPLE_RATE, ShortArray((RECORDING_SAMPLE_RATE * millis / 1000).toInt()))
    }

    // The queue.
    @Test
    fun theQueueShowsTheTasksNewestFirstUnderTheirDaysAndARefreshBringsANewOne() {
        launchAs()
        val list = tab<QueueFragment>(1)
        row(list, "Ines Moreau")
        // Five tasks under three day headers; waiting for Ines Moreau first makes sure the last
        // row is already bound.
        inOrder(list, "#", "Maria Lopez", "John Carter", "#", "Lena Park", "Omar Haddad", "#", "Ines Moreau")
        // The list's first child is the first day's header.
        val firstDay = (list.getChildAt(0) as TextView).text.toString()
        // The header drawn over the list must name the same day as the first header row.
        assertEquals(firstDay, drawnTopHeader(list))

        // JSONObject(toString()) builds a separate copy, so task 103 stays unchanged while the
        // copy gets id 106, its own uuid, a createdAt of now and a new subject.
        server.list("tasks").put(JSONObject(serverTask(103).toString()).put("id", 106).put("uuid", "task-106")
            .put("createdAt", Instant.now().toString()).put("subject", JSONObject().put("name", "Nora Quinn").put("visitorId", "V1006")))
        // SwipeRefreshLayout keeps its listener in the private field mListener; it is read by
        // reflection and called directly, as a pull-down would call it.
        val refresh = list.parent as SwipeRefreshLayout
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        row(list, "Nora Quinn")
        // Waits for the refresh's sync to end and then lets the list settle before checking its
        // order.
        runUntil { !activity.homePresenter.syncing }
        runFor(200)
        // The new task sits under a "today" header above all others, and the former first day
        // keeps its own header text.
        inOrder(list, "#" + activity.getString(R.string.today), "Nora Quinn", "#$firstDay", "Maria Lopez", "John Carter", "#", "Lena Park",
            "Omar Haddad", "#", "Ines Moreau")
        assertEquals(activity.getString(R.string.today), drawnTopHeader(list))
    }

    @Test
    fun anUrgentTasksPriorityIsChangedFromItsCard() {
        launchAs()
        val list = tab<QueueFragment>(1)
        val button = row(list, "Omar Haddad").findViewById<PriorityButton>(R.id.priorityButton)
        assertTrue(button.isEnabled)
        // Before the change the priority button's drawable is at level 2.
        assertEquals(2, button.drawable.level)
        button.performClick()
        tapCardRow(dialog(R.id.taskEditorDialog), 1)
        // Option 1 of the editor card must reach the server as priority 1, and the row's drawable
        // must then drop to level 0.
        runUntil { serverTask(104).getInt("priority") == 1 }
        runUntil { row(list, "Omar Haddad").findViewById<PriorityButton>(R.id.priorityButton).drawable.level == 0 }
    }

    @Test
    fun anUnfinishedUploadIsResetFromItsCard() {
        logIn("ann.lee@example.com", "ann-secret-1")
        // The local upload state and the server's audioMeta are both set before launch, so the
        // first sync sees a task with an unfinished upload.
        store(TaskQueue(uuid = "task-105", idAtServer = 105, userId = 1, uploadStatus = UploadStatus.UPLOAD_NEEDS_COMPLETE.value))
        serverTask(105).put("audioMeta", JSONObject().put("duration", 1000))
        launch()
        synced(activity)
        row(tab<QueueFragment>(1), "Ines Moreau").findViewById<View>(R.id.priorityButton).performClick()
        tapCardRow(dialog(R.id.taskEditorDialog), 1)
        // Option 1 of this card clears the task's audioMeta on the server.
        runUntil { serverTask(105).isNull("audioMeta") }
        // snackbarText throws while no snackbar is shown, and runCatching turns that into null so
        // the wait keeps polling.
        runUntil { runCatching { snackbarText() }.getOrNull() == activity.getString(R.string.upload_reset) }
        // Locally the upload goes back to READY_TO_UPLOAD.
        assertEquals(UploadStatus.READY_TO_UPLOAD.value,
            Realm.getDefaultInstance().where(TaskQueue::class.java).equalTo("uuid", "task-105").findFirst()!!.uploadStatus)
    }

    @Test
    fun aRowOpensItsOptionsAndAnUnfinishedOneItsDetail() {
        launchAs()
        val list = tab<QueueFragment>(1)
        row(list, "Maria Lopez").findViewById<View>(R.id.titleNumber).performClick()
        // The title opens the queue task card, and its option 0 leads to the task's notes for task
        // 101.
        tapCardRow(dialog(R.id.queueTaskDialog), 0)
        runUntil { destination == R.id.taskNotesFragment }
        assertEquals(101, navController.currentBackStackEntry!!.arguments!!.getInt("taskId"))

        activity.onBackPressed()
        runUntil { destination == R.id.homeFragment }
        // Tapping Ines Moreau's title goes straight to the task detail for task 105, with no
        // options card in between.
        row(tab<QueueFragment>(1), "Ines Moreau").findViewById<View>(R.id.titleNumber).performClick()
        runUntil { destination == R.id.taskDetailFragment }
        assertEquals(105, navController.currentBackStackEntry!!.arguments!!.getInt("taskId"))
    }

    // The drafts.
    @Test
    fun aDraftShowsItsLengthAndReopensInTheRecorder() {
        logIn("ann.lee@example.com", "ann-secret-1")
        saveDraft("draft-1", "Nora Quinn", 75_000)
        launch()
        synced(activity)
        val row = row(tab<DraftFragment>(0), "Nora Quinn")
        // 75_000 ms is 75 seconds, shown as one minute and fifteen seconds.
        assertEquals("1:15", timerText(row))
        row.findViewById<View>(R.id.titleNumber).performClick()
        runUntil { destination == R.id.recorderFragment }
        // The recorder opens on the same draft, passed by its uuid.
        assertEquals("draft-1", navController.currentBackStackEntry!!.arguments!!.getString("uuid"))
    }

    @Test
    fun aDraftIsDiscardedWithItsRecording() {
        logIn("ann.lee@example.com", "ann-secret-1")
        saveDraft("draft-1", "Nora Quinn", 2_000)
        launch()
        synced(activity)
        val list = tab<DraftFragment>(0)
        row(list, "Nora Quinn").findViewById<View>(R.id.priorityButton).performClick()
        // Option 4 of the draft card asks for confirmation in a separate delete dialog.
        tapCardRow(dialog(R.id.taskDraftDialog), 4)
        dialog(R.id.deleteTaskDialog).findViewById<View>(R.id.okButton).performClick()
        runUntil { runCatching { snackbarText() }.getOrNull() == activity.getString(R.string.draft_task_deleted) }
        // After confirming, the Task row, the take's WAV file and the list itself are all gone,
        // the last because the drafts tab has no other draft.
        assertTrue(Realm.getDefaultInstance().where(Task::class.java).equalTo("uuid", "draft-1").findAll().isEmpty())
        assertFalse(File(FileDirectories.getFileDir(app), nameOfLayerFile("draft-1", 0)).exists())
        assertFalse(list.isShown)
    }

    @Test
    fun aSentDraftIsMixedAndUploadedAndTheServerHasTheTask() {
        logIn("ann.lee@example.com", "ann-secret-1")
        saveDraft("draft-2", "Nora Quinn", 2_000)
        launch()
        synced(activity)
        row(tab<DraftFragment>(0), "Nora Quinn").findViewById<View>(R.id.priorityButton).performClick()
        // Option 5 of the draft card sends the draft.
        tapCardRow(dialog(R.id.taskDraftDialog), 5)
        val started = mutableListOf<android.content.Intent>()
        // startedServices drains Robolectric's queue of started intents, so each poll's intents
        // are kept in started until an AddUpload intent for this draft has appeared.
        runUntil { started.addAll(startedServices()); started.any { it.action == "AddUpload" && it.getStringExtra("uuid") == "draft-2" } }
        // The upload service is built and started here with the last AddUpload intent, since
        // nothing else runs it in this test.
        Robolectric.buildService(RecorderUploadService::class.java, started.last { it.action == "AddUpload" }).create().startCommand(0, 1)
        // The draft counts as sent once the server has a task with its uuid and uploadComplete
        // true.
        runUntil { server.list("tasks").objects().any { it.optString("uuid") == "draft-2" && it.getBoolean("uploadComplete") } }
        assertEquals("Nora Quinn", server.list("tasks").objects().first { it.optString("uuid") == "draft-2" }.getJSONObject("subject").getString("name"))
    }

    // Approval and the task detail.
    @Test
    fun theApprovalTabListsTheDocumentsWaitingForApproval() {
        launchAs()
        val list = tab<ApprovalFragment>(2)
        row(list, "John Carter")
        // Only these two documents wait for approval, under one day header; the full-string match
        // rules out any other row.
        inOrder(list, "#", "Maria Lopez", "John Carter")
    }

    @Test
    fun aDocumentOpensWithItsHeaderAndPreview() {
        openFromApproval("Maria Lopez")
        assertTrue(preview().contains("Chest pain for two days."))
        // The header title names the patient, and the bottom bar and preview are both visible.
        assertTrue(activity.findViewById<TextView>(R.id.titleView).text.contains("Maria Lopez"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomBar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.documentWebView).visibility)
    }

    @Test
    fun approvingCompletesTheDocumentAndClosesTheDetail() {
        openFromApproval("Maria Lopez")
        activity.findViewById<View>(R.id.approveButton).performClick()
        // The approve button inside the confirmation dialog confirms the approval.
        dialog(R.id.confirmApproveRejectDialog).findViewById<View>(R.id.approveButton).performClick()
        runUntil { destination == R.id.homeFragment }
        // Document 101 belongs to Maria Lopez's task.
        assertEquals("completed", document(101).getString("status"))
    }

    @Test
    fun rejectingMarksTheDocumentRejected() {
        openFromApproval("John Carter")
        activity.findViewById<View>(R.id.rejectButton).performClick()
        val card = dialog(R.id.rejectDocumentDialog)
        card.findViewById<View>(R.id.rejectButton).performClick()
        // A finger on Cancel while the card fades changes nothing.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // The touches land while the reject card is still fading; the confirmation that
            // follows and the rejected status show they had no effect.
            card.findViewById<View>(R.id.cancelButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0))
        }
        dialog(R.id.confirmApproveRejectDialog).findViewById<View>(R.id.approveButton).performClick()
        runUntil { destination == R.id.homeFragment }
        assertEquals("rejected", document(102).getString("status"))
    }

    private fun sendBack(reason: String) {
        // Fills in the reason on the send-back card and submits it.
        val card = dialog(R.id.sendBackDocumentDialog)
        card.findViewById<EditText>(R.id.reasonTextInputEditText).setText(reason)
        card.findViewById<View>(R.id.sendBackButton).performClick()
    }

    @Test
    fun aRefusedReasonIsAskedAgainAndTheNextSendsTheDocumentBack() {
        openFromApproval("Maria Lopez")
        activity.findViewById<View>(R.id.rejectButton).performClick()
        dialog(R.id.rejectDocumentDialog).findViewById<View>(R.id.sendBackButton).performClick()
        // A reason of only spaces is sent, and the server refuses it.
        sendBack("   ")
        // The server's refusal is shown over the send-back card, which is offered again.
        dialog(R.id.warningDialog)
        // The refused reason was not stored.
        assertEquals(0, document(101).getJSONArray("sendBackReasons").length())
        // Back closes the warning and leaves the send-back card to be filled in again.
        activity.onBackPressed()
        sendBack("Wrong patient")
        runUntil { destination == R.id.homeFragment }
        // Sending back puts the document in the "edit" status with the reason as its first entry.
        assertEquals("edit", document(101).getString("status"))
        assertEquals("Wrong patient", document(101).getJSONArray("sendBackReasons").getString(0))
    }

    @Test
    fun anEditedSectionIsSavedAndPreviewed() {
        openFromApproval("Maria Lopez")
        // The edit button only becomes visible after the detail has loaded, so clicking it earlier
        // would do nothing.
        runUntil { activity.findViewById<View>(R.id.editFabButton).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.editFabButton).performClick()
        runUntil { destination == R.id.taskEditorFragment }
        // The section HISTORY, once the editor lists it.
        fun history() = activity.findViewById<RecyclerView?>(R.id.taskEditorRecyclerView)?.let { sections ->
            children(sections).map { it.findViewById<CustomRichEditor?>(R.id.contentRichEditor) }.firstOrNull { it?.tag == 0 }
        }
        // history() stays null until the editor's list has a row whose rich editor is tagged 0;
        // the callback below then hands that editor the new HTML as a re-callback URL with the
        // content URI-encoded.
        runUntil { history() != null }
        val history = history()!!
        // What the editor's page reports as the user types.
        shadowOf(history).webViewClient.shouldOverrideUrlLoading(history,
            "re-callback://" + Uri.encode("<p>Chest pain for three days.</p>"))
        activity.findViewById<View>(R.id.saveButton).performClick()
        // The save must change the value of the server field keyed "history" to exactly the new
        // HTML.
        runUntil { document(101).getJSONArray("fields").objects().first { it.getString("key") == "history" }
            .getString("value") == "<p>Chest pain for three days.</p>" }
        runUntil { destination == R.id.taskDetailFragment }
        // Back in the detail, the preview is reloaded with the edited text.
        runUntil { preview().contains("three days") }
    }

    @Test
    fun theDetailsUpArrowGoesBackHome() {
        openFromApproval("Maria Lopez")
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's up arrow is its only ImageButton child.
        children(toolbar).first { it is ImageButton }.performClick()
        runUntil { destination == R.id.homeFragment }
    }
}
