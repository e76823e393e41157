/*
 * Runs the recorder screen of a logged-in home screen under Robolectric, with the microphone,
 * storage and permissions faked in devices() and undone in devicesOff(). The system doesn't run
 * the app's service starts here. Instead, deliver drains the shadow application's started-service
 * queue and calls onStartCommand on this test's RecorderService or RecorderUploadService,
 * collecting any other intents. until runs deliver on every poll, so a wait also moves the
 * services on. start must build and bind RecorderService before launch, and results are read back
 * from Realm, the recorder's files and the stub server.
 */
package com.garmevex.dictate.ui.activity

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.telephony.TelephonyManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.garmevex.dictate.rules.helper.AudioRecordingState
import com.garmevex.dictate.rules.helper.RECORDING_SAMPLE_RATE
import com.garmevex.dictate.service.recorderUpload.RecorderUploadService
import com.garmevex.dictate.service.taskQueueBuilder.RecorderService
import com.garmevex.dictate.ui.dialog.AddTaskNoteDialog
import com.garmevex.dictate.ui.dialog.CameraReaderDialog
import com.garmevex.dictate.ui.dialog.CustomSubjectDialog
import com.garmevex.dictate.ui.dialog.DeleteRecordingDialog
import com.garmevex.dictate.ui.dialog.DocumentTypeDialog
import com.garmevex.dictate.ui.dialog.GroupDialog
import com.garmevex.dictate.ui.dialog.PriorityDialog
import com.garmevex.dictate.ui.dialog.RecorderTaskAttachmentDialog
import com.garmevex.dictate.ui.dialog.SubjectDialog
import com.garmevex.dictate.ui.fragment.RecorderFragment
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.fotoapparat.view.CameraView
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import stubserver.StubServer.Companion.objects
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/**
 * The recorder's jobs, from HomeActivity as Robolectric launches it, against the stub server. The
 * services the app starts run here: RecorderService and RecorderUploadService get the intents the
 * app sends them. The microphone hears a sine; the storage has room.
 */
@RunWith(RobolectricTestRunner::class)
class RecorderJobsTest : HomeJobTest() {
    /**
     * Built and bound in start; a test reading it before start fails as uninitialized.
     */
    private lateinit var recorder: RecorderService
    /**
     * Created on the first upload intent and reused for the rest of the test.
     */
    private val uploads by lazy { Robolectric.buildService(RecorderUploadService::class.java).create().get() }
    /**
     * Intents for any other service, kept for tests to inspect, such as the playback start that
     * listening sends.
     */
    private val otherServices = mutableListOf<Intent>()
    /**
     * One counter for both services, so every delivered intent gets a new start id.
     */
    private var startId = 0

    @Before
    fun devices() {
        // Registers the data directory with 100,000 blocks total, free and available, so space
        // checks find room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                var n = 0
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // Each read sleeps as long as its samples last at RECORDING_SAMPLE_RATE, so a
                    // take's length follows wall time, which take relies on when it sleeps between
                    // record and stop.
                    Thread.sleep(sizeInShorts * 1000L / RECORDING_SAMPLE_RATE)
                    // A 440 Hz sine of amplitude 8000, inside the Short range; n runs on across
                    // reads, so buffers join without a jump.
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * sin(2 * PI * 440 * n++ / RECORDING_SAMPLE_RATE)).toInt().toShort()
                    return sizeInShorts
                }
            }
        }
        // RECORD_AUDIO lets recording start; READ_PHONE_STATE goes with the call state that the
        // last test changes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
    }

    @After
    fun devicesOff() {
        // Undone after each test, so later tests don't inherit the sine source or the stats.
        ShadowAudioRecord.clearSource()
        ShadowStatFs.reset()
    }

    /** Hands the app's started services their intents. */
    private fun deliver() {
        while (true) {
            // Drains the queue: each intent is taken once, and the loop ends when none is left.
            val intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                // onStartCommand is called directly on the instance, so no lifecycle step beyond
                // create runs.
                RecorderService::class.java.name -> recorder.onStartCommand(intent, 0, ++startId)
                RecorderUploadService::class.java.name -> uploads.onStartCommand(intent, 0, ++startId)
                else -> otherServices += intent
            }
        }
    }

    /**
     * Every poll delivers first, so a wait also moves on the services started by the step before.
     */
    private fun until(condition: () -> Boolean) = runUntil { deliver(); condition() }

    /**
     * Logs in, keeps the dictation given, starts the recorder's service as the system would on the
     * first command, and launches.
     */
    private fun start(email: String = "ann.lee@example.com", password: String = "ann-secret-1", kept: TaskQueue? = null) {
        logIn(email, password)
        // A kept dictation is stored before launch, so the home screen finds it when it starts.
        kept?.let { store(it) }
        recorder = Robolectric.buildService(RecorderService::class.java).create().get()
        // Done before launch, so the activity's bind to RecorderService gets this instance, the
        // same one deliver hands intents to.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecorderService::class.java), recorder.onBind(null))
        launch()
        // Waits for the view state and the end of the first sync, so tests begin on a loaded home
        // screen.
        until { activity.homeViewState != null && !activity.homePresenter.syncing }
    }

    /** A new dictation, opened with the home screen's button. */
    private fun openNew(email: String = "ann.lee@example.com", password: String = "ann-secret-1"): String {
        start(email, password)
        activity.findViewById<View>(R.id.fabButton).performClick()
        return opened()
    }

    private fun opened(): String {
        // The fragment's uuid is set after it is shown, so the wait is on the uuid, not on the
        // fragment.
        until { shown<RecorderFragment>()?.uuid != null }
        return shown<RecorderFragment>()!!.uuid!!
    }

    /**
     * Looks only among the nav host's child fragments, where the recorder and its dialogs are
     * found; null when none of the type is there.
     */
    private inline fun <reified T : Fragment> shown(): T? =
        activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    private fun recorderView(id: Int): View = shown<RecorderFragment>()!!.requireView().findViewById(id)

    private fun tap(id: Int) = recorderView(id).performClick()

    private fun status() = (recorderView(R.id.recorderStatusTextView) as TextView).text.toString()

    /**
     * Reads Realm's default instance; null once the dictation is deleted.
     */
    private fun stored(uuid: String): TaskQueue? = Realm.getDefaultInstance().where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()

    private fun RecyclerView.row(position: Int): View {
        // Measures and lays out the list at 1080 by 4000 pixels, so rows far down bind and
        // findViewHolderForAdapterPosition finds them.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The text of a settings row of the recorder (subject, priority, group, type, note, attachments). */
    private fun setting(position: Int): String =
        recorderView(R.id.recorderSettingsRecyclerView).let { it as RecyclerView }.row(position).findViewById<TextView>(R.id.valueTextView).text.toString()

    /**
     * Taps a settings row laid out the same way as in setting.
     */
    private fun openSetting(position: Int) = (recorderView(R.id.recorderSettingsRecyclerView) as RecyclerView).row(position).performClick()

    /** A take of about millis ms, with the button given (record, insert or overwrite). */
    private fun take(uuid: String, millis: Long, button: Int = R.id.recorderRecordButton) {
        // Counts the layers first, so the end of the take is known by one more stored layer and an
        // emptied status.
        val layers = stored(uuid)!!.layers.size
        tap(button)
        until { status() == activity.getString(R.string.recorder_recording) }
        // Real time passes here because the audio source fills at real speed; millis sets the
        // take's length only roughly.
        Thread.sleep(millis)
        tap(R.id.recorderStopButton)
        until { stored(uuid)!!.layers.size == layers + 1 && status().isEmpty() }
    }

    private fun atHome() = until { navController.currentDestination?.id == R.id.homeFragment }

    // Open: a new dictation, a draft, one left pending.
    @Test
    fun theHomeButtonOpensANewDictation() {
        val uuid = openNew()
        // A new dictation is stored as not ready at once, and its group and type rows already show
        // values with nothing picked.
        assertEquals(UploadStatus.NOT_READY.value, stored(uuid)!!.uploadStatus)
        assertEquals("Cardiology", setting(2))
        assertEquals("Referral letter", setting(3))
    }

    @Test
    fun aDraftOpensWithItsTakes() {
        start()
        // Stored after start, so the draft opens only through openRecorder.
        store(TaskQueue(uuid = "draft-1", userId = 1, uploadStatus = UploadStatus.DRAFT.value, note = "Follow up",
            layers = RealmList<Layer>().apply { add(Layer(0, 0, 0, 2000)) }))
        activity.openRecorder("draft-1")
        assertEquals("draft-1", opened())
        // The timer shows 0:02 from the stored take alone, with no recording here.
        until { (recorderView(R.id.recorderTimerTextView) as TextView).text.toString() == "0:02" }
        assertEquals("Follow up", setting(4))
        assertTrue(recorderView(R.id.recorderInsertButton).isEnabled)
    }

    @Test
    fun aPendingDictationReopensAtTheStart() {
        // A dictation left not ready is stored before launch, and opened() finds it open with no
        // tap on the home button.
        start(kept = TaskQueue(uuid = "unfinished", userId = 1, uploadStatus = UploadStatus.NOT_READY.value,
            layers = RealmList<Layer>().apply { add(Layer(0, 0, 0, 1000)) }))
        assertEquals("unfinished", opened())
    }

    // Record, insert and overwrite, listen.
    @Test
    fun recordingMakesATakeAndTheNextIsAppended() {
        val uuid = openNew()
        take(uuid, 600)
        take(uuid, 300)
        val layers = stored(uuid)!!.layers
        assertEquals(AudioRecordingState.RECORDING_MODE.value, layers[0].type)
        // A 600 ms sleep is checked loosely, from 400 to 2000 ms, because thread timing varies.
        assertTrue(layers[0].duration in 400L..2000L)
        // The second take starts where the first ends, so it is appended.
        assertEquals(layers[0].duration, layers[1].startTime)
        // 44 bytes is the standard WAV header, so a longer file for the first layer holds samples.
        assertTrue(File(recorder.getFileDir(), "${uuid}_0.wav").length() > 44)
    }

    @Test
    fun aTakeIsInsertedOrOverwrittenAtTheSeekBar() {
        val uuid = openNew()
        take(uuid, 800)
        (recorderView(R.id.recorderPositionSeekBar) as SeekBar).progress = 200
        take(uuid, 300, R.id.recorderInsertButton)
        (recorderView(R.id.recorderPositionSeekBar) as SeekBar).progress = 100
        take(uuid, 300, R.id.recorderOverwriteButton)
        val layers = stored(uuid)!!.layers
        assertEquals(listOf(AudioRecordingState.INSERT_MODE.value, AudioRecordingState.OVERWRITE_MODE.value), layers.drop(1).map { it.type })
        // With the first take dropped, the insert and overwrite layers keep the seek bar's 200 and
        // 100 as their start times.
        assertEquals(listOf(200L, 100L), layers.drop(1).map { it.startTime })
    }

    @Test
    fun listeningPlaysTheMix() {
        val uuid = openNew()
        take(uuid, 500)
        tap(R.id.recorderListenButton)
        // The listen button starts another service with StartPlayback, and deliver leaves such
        // intents in otherServices.
        until { otherServices.any { it.action == "StartPlayback" } }
        val path = otherServices.first { it.action == "StartPlayback" }.getStringExtra("AbsoluteAudioPath")!!
        // The path in AbsoluteAudioPath is the mix, which is longer than a bare WAV header.
        assertTrue(File(path).length() > 44)
    }

    // Send, draft, back, delete.
    @Test
    fun sendingEndsWithTheTaskOnTheServer() {
        val uuid = openNew()
        take(uuid, 500)
        tap(R.id.recorderSendButton)
        atHome()
        // Sending returns home; the upload service then completes the task on the stub server,
        // found by its uuid and uploadComplete.
        until { server.list("tasks").objects().any { it.optString("uuid") == uuid && it.optBoolean("uploadComplete") } }
    }

    @Test
    fun anEmptyDictationIsNotSentAndStays() {
        val uuid = openNew()
        tap(R.id.recorderSendButton)
        // Without a take, the mix fails and the status shows it; the dictation stays open and not
        // ready.
        until { status() == activity.getString(R.string.recorder_mix_error) }
        assertEquals(uuid, shown<RecorderFragment>()!!.uuid)
        assertEquals(UploadStatus.NOT_READY.value, stored(uuid)!!.uploadStatus)
    }

    @Test
    fun saveAsDraftKeepsItAndReturnsHome() {
        val uuid = openNew()
        take(uuid, 400)
        tap(R.id.recorderSaveDraftButton)
        atHome()
        // Saving a draft changes the stored status instead of deleting.
        assertEquals(UploadStatus.DRAFT.value, stored(uuid)!!.uploadStatus)
    }

    @Test
    fun backDropsAnEmptyDictationAndSavesATakeAsDraft() {
        val empty = openNew()
        activity.onBackPressed()
        atHome()
        // With no take, back deletes the dictation outright.
        assertNull(stored(empty))

        // A second dictation in the same run gets a take, and back keeps it as a draft.
        activity.findViewById<View>(R.id.fabButton).performClick()
        val uuid = opened()
        take(uuid, 400)
        activity.onBackPressed()
        atHome()
        assertEquals(UploadStatus.DRAFT.value, stored(uuid)!!.uploadStatus)
    }

    @Test
    fun backWithoutDraftsAsksToDelete() {
        // The second account, for which back asks to delete rather than saving a draft.
        val uuid = openNew("bob.ray@example.com", "bob-secret-2")
        take(uuid, 400)
        activity.onBackPressed()
        until { shown<DeleteRecordingDialog>()?.view != null }
        shown<DeleteRecordingDialog>()!!.requireView().findViewById<View>(R.id.okButton).performClick()
        atHome()
        assertNull(stored(uuid))
    }

    @Test
    fun deleteAsksAndDeletes() {
        val uuid = openNew()
        take(uuid, 400)
        tap(R.id.recorderDeleteButton)
        until { shown<DeleteRecordingDialog>()?.view != null }
        shown<DeleteRecordingDialog>()!!.requireView().findViewById<View>(R.id.okButton).performClick()
        atHome()
        assertNull(stored(uuid))
        // Every file the recorder wrote under this uuid's prefix is removed, not only the record.
        assertTrue(File(recorder.getFileDir()).listFiles()!!.none { it.name.startsWith(uuid) })
    }

    // What is set on the dictation.
    private fun pick(list: () -> RecyclerView?, position: Int) {
        // Waits until the list holds more than position items, then lays it out and taps that row.
        until { (list()?.adapter?.itemCount ?: 0) > position }
        list()!!.row(position).performClick()
    }

    @Test
    fun thePriorityIsSet() {
        val uuid = openNew()
        openSetting(1)
        pick({ shown<PriorityDialog>()?.view?.findViewById(R.id.recyclerView) }, 2)
        // Row 2 stores priority 3 and shows Urgent.
        until { stored(uuid)!!.priority == 3 && setting(1) == "Urgent" }
    }

    @Test
    fun theGroupAndDocumentTypeAreSet() {
        val uuid = openNew()
        openSetting(2)
        // The groups offered: General Surgery, Cardiology, Oncology (Radiology is old).
        pick({ shown<GroupDialog>()?.view?.findViewById(R.id.groupsRecyclerView) }, 0)
        until { setting(2) == "General Surgery" }
        until { shown<GroupDialog>() == null }
        openSetting(3)
        pick({ shown<DocumentTypeDialog>()?.view?.findViewById(R.id.documentTypeRecyclerView) }, 0)
        until { setting(3) == "Operation note" }
        // The picked group and type are stored by id.
        assertEquals(1, stored(uuid)!!.group!!.id)
        assertEquals(4, stored(uuid)!!.documentType!!.id)
    }

    @Test
    fun theNoteIsSavedAndItsDialogCloses() {
        val uuid = openNew()
        openSetting(4)
        until { shown<AddTaskNoteDialog>()?.view != null }
        shown<AddTaskNoteDialog>()!!.requireView().findViewById<EditText>(R.id.taskNotesEditText).setText("Call the GP")
        shown<AddTaskNoteDialog>()!!.requireView().findViewById<View>(R.id.saveButton).performClick()
        until { shown<AddTaskNoteDialog>() == null && setting(4) == "Call the GP" }
        assertEquals("Call the GP", stored(uuid)!!.note)
    }

    // The subject picker.
    private fun subjectDialog(): View? = shown<SubjectDialog>()?.view

    @Test
    fun aSubjectIsPickedFromTheScheduleWithItsAdmissionTime() {
        val uuid = openNew()
        openSetting(0)
        until { subjectDialog() != null }
        // This account's second tab is labelled patients, where the other account's reads clients.
        assertEquals(activity.getString(R.string.patients), subjectDialog()!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.text)
        val schedule = { subjectDialog()?.findViewById<RecyclerView>(R.id.scheduleRecyclerView) }
        // More than two rows, since a first row and an end row frame the patients.
        until { (schedule()?.adapter?.itemCount ?: 0) > 2 }
        val first = schedule()!!.row(1)
        // The first patient row carries its admission time.
        assertTrue(texts(first).any { "08:30" in it })
        first.performClick()
        until { shown<SubjectDialog>() == null && setting(0) == "Aoife Murphy" }
        // The stored subject is the picked one, by its alternative id.
        assertEquals("S2001", stored(uuid)!!.subject!!.alternativeId)
    }

    @Test
    fun aClientUserWithQrCodesGetsTheClientPickerWithItsCamera() {
        // The camera feature is declared so the picker can offer its reader button.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        openNew("bob.ray@example.com", "bob-secret-2")
        openSetting(0)
        until { subjectDialog() != null }
        assertEquals(activity.getString(R.string.clients), subjectDialog()!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.text)
        assertEquals(View.VISIBLE, subjectDialog()!!.findViewById<View>(R.id.cameraReaderButton).visibility)
    }

    @Test
    fun aSubjectIsFoundBySearch() {
        val uuid = openNew()
        openSetting(0)
        until { subjectDialog() != null }
        subjectDialog()!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        subjectDialog()!!.findViewById<EditText>(R.id.editTextInputSearch).setText("Kelly")
        // Time passes after typing, before the search is tapped.
        runFor(600)
        subjectDialog()!!.findViewById<View>(R.id.buttonSearch).performClick()
        val found = { subjectDialog()?.findViewById<RecyclerView>(R.id.searchRecyclerView) }
        until { (found()?.adapter?.itemCount ?: 0) >= 3 }
        assertTrue(texts(found()!!.row(1)).joinToString(), texts(found()!!.row(1)).any { "Niamh Kelly" in it })
        // Three rows: a single match between the first and end rows, as in the schedule.
        assertEquals(3, found()!!.adapter!!.itemCount)
        found()!!.row(1).performClick()
        until { shown<SubjectDialog>() == null && setting(0) == "Niamh Kelly" }
        assertEquals("S2013", stored(uuid)!!.subject!!.alternativeId)
    }

    @Test
    fun theScheduleIsFilteredByListType() {
        openNew()
        openSetting(0)
        until { subjectDialog() != null }
        val schedule = { subjectDialog()?.findViewById<RecyclerView>(R.id.scheduleRecyclerView) }
        until { (schedule()?.adapter?.itemCount ?: 0) > 2 }
        subjectDialog()!!.findViewById<View>(R.id.buttonScheduleFilter).performClick()
        runFor(100)
        // The filter is a child fragment of the picker, found by its tag.
        val filter = shown<SubjectDialog>()!!.childFragmentManager.findFragmentByTag("filter_schedule_subject")!!.requireView()
        filter.findViewById<View>(R.id.relativeLayoutListType).performClick()
        // The list type choice is a framework AlertDialog, not the appcompat one used elsewhere;
        // item 1 is picked.
        val types = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        types.listView.performItemClick(null, 1, 1)
        filter.findViewById<View>(R.id.buttonApplyFilter).performClick()
        // Today's clinic: Niamh Kelly and Owen Walsh, between "No subject" and the end row.
        until { schedule()?.adapter?.itemCount == 4 }
        assertTrue(texts(schedule()!!.row(1)).any { "Niamh Kelly" in it })
        assertTrue(texts(schedule()!!.row(2)).any { "Owen Walsh" in it })
    }

    @Test
    fun aClockChangeWithinTheDayLeavesTheScheduleDay() {
        openNew()
        openSetting(0)
        until { subjectDialog() != null }
        val date = { subjectDialog()!!.findViewById<TextView>(R.id.textViewDateDisplay).text.toString() }
        val before = date()
        // A zone change broadcast must not move the date the schedule shows.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        runFor(100)
        assertEquals(before, date())
    }

    @Test
    fun thePickerClosesWhileItsOfflineBannerSlidesAway() {
        openNew()
        // No server answers, so the picker shows its offline banner.
        serverAddress = "http://127.0.0.1:1"
        openSetting(0)
        val banner = { subjectDialog()?.findViewById<View>(R.id.offlineModeView) }
        // Waits until the banner is visible, measured and shifted by exactly its own height.
        until { banner()?.let { it.visibility == View.VISIBLE && it.height > 0 && it.translationY == it.height.toFloat() } == true }
        // Frames now come only as the clock runs, so the picker can be closed while the banner slides away.
        ShadowChoreographer.setPaused(true)
        serverAddress = server.address
        val tabs = subjectDialog()!!.findViewById<TabLayout>(R.id.tabLayout)
        // Switching tabs away and back, with the server restored, brings the schedule.
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(0)!!.select()
        // The schedule comes, and the banner slides away over 250 ms.
        until { banner()!!.translationY < banner()!!.height }
        val toolbar = subjectDialog()!!.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        until { shown<SubjectDialog>() == null }
        // The rest of the slide then runs after the picker is gone.
        runFor(300)
    }

    @Test
    fun aCustomSubjectIsSetAndSuggestedNextTime() {
        val uuid = openNew()
        // Opens the picker and its new-subject dialog afresh, returning the dialog's view.
        fun newSubject(): View {
            openSetting(0)
            until { subjectDialog() != null }
            subjectDialog()!!.findViewById<View>(R.id.newSubjectButton).performClick()
            until { shown<CustomSubjectDialog>()?.view != null }
            return shown<CustomSubjectDialog>()!!.requireView()
        }
        newSubject().apply {
            findViewById<EditText>(R.id.nameTextInputEditText).setText("Mary Byrne")
            findViewById<View>(R.id.send).performClick()
        }
        // Sending closes both dialogs and sets the typed name as the subject.
        until { shown<CustomSubjectDialog>() == null && shown<SubjectDialog>() == null && setting(0) == "Mary Byrne" }
        assertEquals("Mary Byrne", stored(uuid)!!.subject!!.name)

        val name = newSubject().findViewById<AutoCompleteTextView>(R.id.nameTextInputEditText)
        (name.adapter as Filterable).filter.filter("Ma")
        // Filtering by Ma leaves only the subject made above.
        until { name.adapter.count == 1 }
        // Adapter items wrap the subject in the app's Subject type.
        assertEquals("Mary Byrne", (name.adapter.getItem(0) as com.garmevex.dictate.subject.adapter.Subject).subject.name)
        // Clearing the text lists every remembered subject again, and the list hears of it.
        var changes = 0
        name.adapter.registerDataSetObserver(object : android.database.DataSetObserver() {
            override fun onChanged() { changes++ }
        })
        (name.adapter as Filterable).filter.filter("")
        until { changes > 0 }
    }

    @Test
    fun aScannedCodeBecomesTheSubject() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openNew("bob.ray@example.com", "bob-secret-2")
        openSetting(0)
        until { subjectDialog() != null }
        subjectDialog()!!.findViewById<View>(R.id.cameraReaderButton).performClick()
        until { shown<CameraReaderDialog>()?.view != null }
        // A 300 by 300 QR matrix of the code text.
        val code = QRCodeWriter().encode("CL-4711", BarcodeFormat.QR_CODE, 300, 300)
        // Painted into a bitmap and set as the frame of the dialog's CameraView; the decoded text
        // should then reach the custom subject dialog.
        descendants(shown<CameraReaderDialog>()!!.requireView()).filterIsInstance<CameraView>().first().frame =
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
                // Each set module becomes a black pixel, and every other pixel is white.
                for (x in 0 until 300) for (y in 0 until 300) setPixel(x, y, if (code[x, y]) Color.BLACK else Color.WHITE)
            }
        until { shown<CustomSubjectDialog>()?.view != null }
        assertTrue(texts(shown<CustomSubjectDialog>()!!.requireView()).any { "CL-4711" in it })
    }

    /**
     * The view and all its descendants, depth first, parents before children.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View): List<String> = descendants(view).filterIsInstance<TextView>().map { it.text.toString() }

    // Attachments: two added in one open dialog, one removed.
    @Test
    fun twoFilesAreAttachedAndOneRemoved() {
        val uuid = openNew()
        openSetting(5)
        until { shown<RecorderTaskAttachmentDialog>()?.view != null }
        // Each file is written to the cache, picked through the add button and answered like a
        // picker, one after the other in the same open dialog.
        listOf("lab.pdf", "scan.txt").forEach { name ->
            val file = File(app.cacheDir, name).apply { writeText("content of $name") }
            shown<RecorderTaskAttachmentDialog>()!!.requireView().findViewById<View>(R.id.addAttachmentButton).performClick()
            runFor(100)
            val picker = shadowOf(activity).nextStartedActivityForResult
            // The add button starts a chooser, which is answered with the file's URI.
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // Waits for each attachment to be stored before the next is added.
            until { stored(uuid)!!.attachments.any { it.originalFileName == name } }
        }
        val list = { shown<RecorderTaskAttachmentDialog>()!!.requireView().findViewById<RecyclerView>(R.id.attachmentsRecyclerView) }
        // Each row, then the list's end.
        until { list().adapter?.itemCount == 3 }
        // A row's options: its last item deletes it.
        shown<RecorderTaskAttachmentDialog>()!!.onAttachmentOptionsClick(0)
        val options = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // count - 1 is the index of that last item.
        options.listView.performItemClick(null, options.listView.count - 1, 0)
        runFor(300)
        // lab.pdf, at position 0, is the one removed.
        assertEquals(listOf("scan.txt"), stored(uuid)!!.attachments.map { it.originalFileName })
        // Its copy in the recorder's folder is deleted too.
        assertTrue(File(recorder.getFileDir(), "${uuid}_0_lab.pdf").let { !it.exists() })
        // Two rows: the remaining file and the list's end.
        assertEquals(2, list().adapter?.itemCount)
    }

    // A phone call during the first take stops it.
    @Test
    fun aPhoneCallStopsTheFirstTake() {
        val uuid = openNew()
        tap(R.id.recorderRecordButton)
        until { status() == activity.getString(R.string.recorder_recording) }
        Thread.sleep(300)
        // Sets a ringing call state on the TelephonyManager of the recorder service's context.
        shadowOf(recorder.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        // The ring stops the take with its own status, and the take so far is kept as a layer.
        until { status() == activity.getString(R.string.recorder_failed_phone_call) && stored(uuid)!!.layers.size == 1 }
        // Recording can start again.
        assertTrue(recorderView(R.id.recorderRecordButton).isEnabled)
    }
}
