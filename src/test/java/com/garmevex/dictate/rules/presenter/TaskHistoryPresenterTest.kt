/*
 * Drives TaskHistoryPresenter against a StubServer started per test, with Robolectric supplying
 * Realm and the Android classes. The view turns every callback into a string in events, so tests
 * compare callback order and arguments, then read the presenter's tasks and dateRange directly.
 * setUp has to run before any presenter call: it points the global serverAddress at the server,
 * stores user 1 with a token the server issued, and attaches the view. tearDown empties Realm and
 * puts back the global address and default time zone, because both outlive a single test.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.TaskHistoryRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDate
import stubserver.StubServer
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TaskHistoryPresenterTest {
    private val server = StubServer().start()
    /**
     * The global address and default zone are captured when the instance is built so tearDown can
     * restore them; left changed, they would leak into later tests in the same process.
     */
    private val defaultAddress = serverAddress
    private val defaultZone = TimeZone.getDefault()
    private val events = mutableListOf<String>()
    private var error: ErrorMessage? = null

    private val presenter = TaskHistoryPresenter(TaskHistoryRepository(OkHttpClientManager()))

    private val view = object : TaskHistoryPresenter.TaskHistoryView {
        override fun notifyInvalidToken() { events += "invalidToken" }
        override fun onError(errorMessage: ErrorMessage, initialLoad: Boolean) {
            error = errorMessage
            events += "error initial=$initialLoad"
        }
        override fun onPriorityUpdated(priority: Int) {}
        override fun onTasksLoaded() { events += "loaded" }
        override fun ready() = true
        override fun onUpdatePriorityError(errorMessage: ErrorMessage, id: Int) {}
        override fun update(task: Task) { events += "update ${task.id}" }
    }

    @Before
    fun setUp() {
        serverAddress = server.address
        // The server's user with id 1 gets a freshly issued token, and that token is saved as the
        // local User so the presenter's requests authenticate.
        val ann = server.users().first { it.getInt("id") == 1 }
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(User(id = 1, token = server.issueToken(ann)))
        }
        presenter.attachView(view)
    }

    @After
    fun tearDown() {
        Realm.getDefaultInstance().deleteAll()
        serverAddress = defaultAddress
        TimeZone.setDefault(defaultZone)
        server.close()
    }

    /**
     * Ids are taken in the presenter's current order, so comparing with a list also checks the
     * ordering.
     */
    private fun ids() = presenter.tasks.map { it.id }

    @Test
    fun aDateRangeIsTheUsersLocalDaysWestOfUtc() {
        // Changing the default zone changes which UTC instants fall inside one local day; tearDown
        // resets it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val day = LocalDate.of(2026, 12, 14)
        presenter.filter(day..day)
        awaitEvents(events, 1)
        // 103 was made at 02:30 UTC on the 15th: 21:30 on the 14th in New York.
        assertEquals(listOf(103, 104, 105, 106, 107), ids())
        assertEquals(day..day, presenter.dateRange)

        // Passing null clears the filter. The cast fixes which filter overload a bare null
        // resolves to, and the reload gives back all ten tasks.
        presenter.filter(null as ClosedRange<LocalDate>?)
        awaitEvents(events, 2)
        assertEquals(10, ids().size)
    }

    @Test
    fun anInvalidTokenIsToldAndAFailedFirstLoadIsAnInitialError() {
        // The stored token is replaced with one the server never issued, so the first load ends in
        // notifyInvalidToken and nothing else.
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(User(id = 1, token = "expired")) }
        presenter.loadData()
        assertEquals(listOf("invalidToken"), awaitEvents(events, 1))

        // An address with nothing listening makes the second request fail outright; the view is
        // told with initialLoad true, and the test expects code 601.
        serverAddress = "http://127.0.0.1:1"
        presenter.loadData()
        assertEquals("error initial=true", awaitEvents(events, 2)[1])
        assertEquals(601, error!!.code)
    }

    @Test
    fun thePlayingTasksRowsAreRedrawn() {
        presenter.loadData()
        awaitEvents(events, 1)
        // Starting playback of 104 and then passing -1 both redraw row 104, so after the load
        // "update 104" is recorded twice.
        presenter.updateTaskIdPlaying(104)
        presenter.updateTaskIdPlaying(-1)
        assertEquals(listOf("loaded", "update 104", "update 104"), events)
    }
}
