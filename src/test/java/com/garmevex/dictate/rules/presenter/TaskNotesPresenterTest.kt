/*
 * Checks TaskNotesPresenter's first load against a StubServer, with Robolectric supplying Realm.
 * The view writes each callback as a line in events. Each test builds its own presenter through
 * presenter(), which attaches the view before returning it. setUp points the global serverAddress
 * at the server and stores user 1 with a name and a server-issued token; tearDown clears Realm and
 * restores the address.
 */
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
        // failedLoading is recorded under the label empty=, which is the wording the test asserts
        // on.
        override fun onTaskNotesLoaded(scrollToBottom: Boolean, failedLoading: Boolean) { events += "loaded empty=$failedLoading" }
    }

    /**
     * Each call gives a new presenter with the view already attached, so no presenter state
     * carries over between tests.
     */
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
    fun aTaskWithoutNotesShowsNoNotes() {
        val presenter = presenter()
        // Task 103 has no notes on the server, so the only callback is onTaskNotesLoaded with
        // failedLoading true.
        presenter.loadData(103)
        assertEquals(listOf("loaded empty=true"), awaitEvents(events, 1))
    }

}
