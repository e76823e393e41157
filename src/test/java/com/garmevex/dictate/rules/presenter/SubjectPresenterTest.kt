/*
 * Checks subject lookup against a local server: the schedule and its filters, paged search,
 * choosing a subject, remembered custom subjects and an invalid token. The view logs results,
 * empty results, errors and token failures as strings in events. It also collects every subject
 * passed to notifySubjectUpdated in chosen. Tests can then assert both the order of callbacks and
 * the presenter's lists.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.RememberSubjectsRepository
import com.garmevex.dictate.rules.domain.repository.SubjectRepository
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
import stubserver.StubServer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SubjectPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    /**
     * Gets every subject the presenter reports as updated, duplicates included.
     */
    private val chosen = mutableListOf<Subject>()

    private val presenter = SubjectPresenter(SubjectRepository(OkHttpClientManager()), RememberSubjectsRepository())

    private val view = object : SubjectPresenter.SubjectsView {
        override fun notifyEmptyResults(isSearch: Boolean) { events += "empty search=$isSearch" }
        override fun notifyInvalidToken() { events += "invalidToken" }
        override fun notifySubjectUpdated(subject: Subject) { chosen += subject }
        override fun ready() = true
        override fun showError(errorMessage: ErrorMessage, isSearch: Boolean) { events += "error ${errorMessage.code}" }
        override fun showLoading(isSearch: Boolean) {}
        override fun showSubjectResults(isSearch: Boolean) { events += "results search=$isSearch" }
    }

    @Before
    fun setUp() {
        serverAddress = server.address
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
        server.close()
    }

    private fun schedule(filters: ScheduleSubjectFilters): List<String> {
        // Waits for one more event than is logged now, so it returns once this request has
        // reported; the result is then read from scheduleSubjects.
        val count = events.size + 1
        presenter.findScheduleSubjects(true, System.nanoTime(), filters)
        awaitEvents(events, count)
        return presenter.scheduleSubjects.map { it.name }
    }

    @Test
    fun theScheduleIsTheChosenDaysNarrowedByTheFilters() {
        // No date is today.
        assertEquals(listOf("Aoife Murphy", "Brian Murphy", "Niamh Kelly", "Owen Walsh", "Padraig Byrne"),
            schedule(ScheduleSubjectFilters()))
        assertEquals(listOf("Inpatient", "Outpatient", "Day case"), presenter.subjectTypes)
        // In the unfiltered schedule, the second subject is marked as already in use and the third
        // has the patient status Waiting, both as the server sends them.
        assertTrue(presenter.scheduleSubjects[1].alreadyInUse)
        assertEquals("Waiting", presenter.scheduleSubjects[2].patientStatus)

        // 24 * 3600 * 1000 = 86,400,000 ms, which is one day before now.
        val yesterday = Date(System.currentTimeMillis() - 24 * 3600 * 1000L)
        assertEquals(listOf("Roisin Ryan", "Sean O'Brien"), schedule(ScheduleSubjectFilters(date = yesterday)))
        assertEquals(listOf("Niamh Kelly", "Owen Walsh"), schedule(ScheduleSubjectFilters(listType = "Clinic")))
        assertEquals(listOf("Padraig Byrne"), schedule(ScheduleSubjectFilters(patientType = "Day case")))
        // A list type and a patient type that no subject shares leave nothing, and the last
        // callback is an empty result for the schedule, not for search.
        assertEquals(emptyList<String>(), schedule(ScheduleSubjectFilters(listType = "Ward", patientType = "Outpatient")))
        assertEquals("empty search=false", events.last())

        // Text typed on the schedule tab narrows the day's list without asking the server again.
        schedule(ScheduleSubjectFilters())
        // No await follows, so the query must be matched against the loaded schedule within this
        // call; the lowercase text still matches a capitalised name.
        presenter.searchSubject("walsh", false, System.nanoTime())
        assertEquals(listOf("Owen Walsh"), presenter.scheduleSubjects.map { it.name })
    }

    @Test
    fun searchPagesFollowToTheEndAndATapReturnsTheSubject() {
        presenter.searchSubject("murphy", true, System.nanoTime())
        presenter.findAllSubjects(true, System.nanoTime())
        awaitEvents(events, 1)
        // The first page holds 10 of the 12 matches the server counts. The next page brings the
        // list to 12, with names starting A to L in order.
        assertEquals(10, presenter.searchSubjects.size)
        assertEquals(12, presenter.searchSubjectsCount)

        presenter.findAllSubjects(false, System.nanoTime())
        awaitEvents(events, 2)
        assertEquals((0 until 12).map { "${"ABCDEFGHIJKL"[it]}" }, presenter.searchSubjects.map { it.name.take(1) })
        assertFalse(presenter.searchSubjectsLoading)

        // Past the end nothing more is asked.
        presenter.findAllSubjects(false, System.nanoTime())
        // Nothing is awaited here, so the 200 ms sleep gives any stray request time to report
        // before the events are checked.
        Thread.sleep(200)
        assertEquals(listOf("results search=true", "results search=true"), events)

        val liam = presenter.searchSubjects.last()
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(TaskQueue(uuid = "rec-1", subject = liam)) }
        presenter.uuid = "rec-1"
        assertEquals(liam, presenter.currentSubject())
        // updateSubject with a subject's hashCode reports that subject; with 0 the expected report
        // is an empty Subject.
        presenter.updateSubject(liam.hashCode())
        presenter.updateSubject(0)
        assertEquals(listOf(liam, Subject()), chosen)

        presenter.searchSubject("nobody", true, System.nanoTime())
        presenter.findAllSubjects(true, System.nanoTime())
        awaitEvents(events, 3)
        assertEquals("empty search=true", events.last())
    }

    @Test
    fun customSubjectsAreRememberedLastFirst() {
        val remembered = RememberSubjectsPresenter(RememberSubjectsRepository())
        assertEquals(emptyList<Subject>(), remembered.findLastSubjects())

        val first = Subject(name = "Ann Hand", visitorId = "H1", anonymised = true)
        val second = Subject(name = "Bo Hand", visitorId = "H2", anonymised = true)
        presenter.updateSubject(first)
        presenter.updateSubject(second)
        // A copy equal to the first subject is reported again but remembered only once, at the
        // front, so the list reads most recently chosen first.
        presenter.updateSubject(first.copy())
        assertEquals(listOf("Ann Hand", "Bo Hand"), remembered.findLastSubjects().map { it.name })
        assertEquals(listOf(first, second, first), chosen)

        (1..12).forEach { presenter.updateSubject(Subject(name = "Extra $it")) }
        val last = remembered.findLastSubjects()
        // Twelve more subjects overflow the store, which keeps MAX_SUBJECTS of them with the
        // newest first.
        assertEquals(RememberSubjectsRepository.MAX_SUBJECTS, last.size)
        assertEquals("Extra 12", last.first().name)
    }

    @Test
    fun anInvalidTokenIsReported() {
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(User(id = 1, token = "stale")) }
        presenter.findScheduleSubjects(true, System.nanoTime(), ScheduleSubjectFilters())
        assertEquals(listOf("invalidToken"), awaitEvents(events, 1))
    }
}
