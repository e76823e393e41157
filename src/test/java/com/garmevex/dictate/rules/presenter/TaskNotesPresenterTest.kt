package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskNoteDraftStatus
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.TaskNotesRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class TaskNotesPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var error: ErrorMessage? = null

    private val view = object : TaskNotesPresenter.TaskNotesView {
        override fun ready() = true
        override fun onTaskNoteSent() { events += "sent" }
        override fun onError(errorMessage: ErrorMessage, firstLoad: Boolean) {
            error = errorMessage
            events += "error firstLoad=$firstLoad"
        }
        override fun onSendTaskNoteError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "sendError"
        }
        override fun notifyInvalidToken() { events += "invalidToken" }
        override fun onTaskNotesLoaded(scrollToBottom: Boolean, failedLoading: Boolean) { events += "loaded empty=$failedLoading" }
    }

    private fun presenter() = TaskNotesPresenter(TaskNotesRepository(OkHttpClientManager())).also { it.attachView(view) }

    @Before
    fun setUp() {
        serverAddress = server.address
        val ann = server.users().first { it.getInt("id") == 1 }
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(User(id = 1, name = "Ann Lee", token = server.issueToken(ann)))
        }
    }

    @After
    fun tearDown() {
        Realm.getDefaultInstance().deleteAll()
        serverAddress = defaultAddress
        server.close()
    }

    @Test
    fun theNotesOfTheTaskAreReadWithAuthorAndTime() {
        val presenter = presenter()
        presenter.loadData(101)
        assertEquals(listOf("loaded empty=false"), awaitEvents(events, 1))
        assertEquals(listOf("Please check the dosage.", "Dosage checked."), presenter.taskNotes.map { it.content })
        assertEquals("Ann Lee", presenter.taskNotes[0].user!!.name)
        assertEquals(7, presenter.taskNotes[1].user!!.id)
        assertEquals(1797345000000L, presenter.taskNotes[0].createdAt!!.time)
    }

    @Test
    fun aTaskWithoutNotesShowsNoNotes() {
        val presenter = presenter()
        presenter.loadData(103)
        assertEquals(listOf("loaded empty=true"), awaitEvents(events, 1))
    }

    @Test
    fun aNoteAddedIsThereOnTheNextRead() {
        val presenter = presenter()
        presenter.loadData(103)
        awaitEvents(events, 1)
        presenter.sendTaskNote("Call the patient back.")
        assertEquals(TaskNoteDraftStatus.UPLOADING.value, presenter.taskNotes.single().draft!!.status)
        assertEquals(listOf("loaded empty=true", "loaded empty=false", "sent"), awaitEvents(events, 3))
        assertNull(presenter.taskNotes.single().draft)

        val other = presenter()
        other.loadData(103)
        awaitEvents(events, 4)
        assertEquals("Call the patient back.", other.taskNotes.single().content)
        assertEquals("Ann Lee", other.taskNotes.single().user!!.name)
    }

    @Test
    fun aFailedSendBecomesADraftThatIsSentAgain() {
        val presenter = presenter()
        presenter.loadData(101)
        awaitEvents(events, 1)
        serverAddress = "http://127.0.0.1:1"
        presenter.sendTaskNote("Urgent")
        assertEquals("sendError", awaitEvents(events, 3)[2])
        assertEquals(601, error!!.code)
        assertEquals(TaskNoteDraftStatus.ERROR.value, presenter.taskNotes[2].draft!!.status)

        serverAddress = server.address
        presenter.resendTaskNote(2)
        assertEquals(listOf("loaded empty=false", "sent"), awaitEvents(events, 5).drop(3))
        assertNull(presenter.taskNotes[2].draft)
        assertEquals(3, server.list("taskNotes").length())
    }
}
