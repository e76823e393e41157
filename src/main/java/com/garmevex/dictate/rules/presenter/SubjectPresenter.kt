package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.repository.RememberSubjectsRepository
import com.garmevex.dictate.rules.domain.repository.SubjectRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import io.realm.Realm
import java.util.Date
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * The subject of a dictation (uuid) chosen from the day's schedule or from a search over all
 * subjects on the server, or entered by hand. Each request carries the time it was made; the answer
 * to a request older than the last one of its list is dropped.
 */
class SubjectPresenter @Inject constructor(
    private val subjectRepository: SubjectRepository,
    private val rememberSubjectsRepository: RememberSubjectsRepository
) {

    interface SubjectsView {
        fun notifyEmptyResults(isSearch: Boolean)
        fun notifyInvalidToken()
        fun notifySubjectUpdated(subject: Subject)
        fun ready(): Boolean
        fun showError(errorMessage: ErrorMessage, isSearch: Boolean)
        fun showLoading(isSearch: Boolean)
        fun showSubjectResults(isSearch: Boolean)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: SubjectsView? = null

    /** The recording whose subject is chosen. */
    var uuid: String? = null

    /** The typed text the search tab looks for. */
    var searchQuery: String? = null

    /** The typed text the schedule is narrowed to. */
    var scheduleQuery: String? = null
        private set

    private var allScheduleSubjects: List<Subject> = emptyList()
    private var scheduleTimestamp = 0L
    private var searchTimestamp = 0L
    private var loadedSearchQuery = ""

    /** The day's schedule, narrowed to the subjects whose name or id holds scheduleQuery. */
    val scheduleSubjects: List<Subject>
        get() = allScheduleSubjects.filter { matches(it, scheduleQuery.orEmpty()) }

    var searchSubjects: List<Subject> = emptyList()
        private set

    /** The number of matches of the search on all pages. */
    var searchSubjectsCount = 0
        private set

    var searchSubjectsLoading = false
        private set

    var subjectTypes: List<String> = emptyList()
        private set

    fun attachView(view: SubjectsView) {
        this.view = view
    }

    /** The subject the dictation on the device has now, or null for none. */
    fun currentSubject(): Subject? {
        val realm = Realm.getDefaultInstance()
        try {
            return realm.where(TaskQueue::class.java).equalTo("uuid", uuid).findFirst()?.subject
        } finally {
            realm.close()
        }
    }

    /** The schedule of the filters' day (today when they have none), of their list and subject types. */
    fun findScheduleSubjects(force: Boolean, timestamp: Long, filters: ScheduleSubjectFilters) {
        if (!force && allScheduleSubjects.isNotEmpty()) {
            showResults(false)
            return
        }
        scheduleTimestamp = timestamp
        val date = filters.date ?: Date()
        val listType = filters.listType
        val subjectType = filters.patientType
        val loadTypes = subjectTypes.isEmpty()
        view?.showLoading(false)
        thread {
            try {
                val subjects = subjectRepository.loadSchedule(date, listType, subjectType)
                val types = if (loadTypes) subjectRepository.loadSubjectTypes() else subjectTypes
                handler.post {
                    if (timestamp != scheduleTimestamp) return@post
                    allScheduleSubjects = subjects
                    subjectTypes = types
                    showResults(false)
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    if (timestamp == scheduleTimestamp) showError(errorMessage, false)
                }
            }
        }
    }

    /**
     * The first page of the search for searchQuery when force is set, else its next page, if there
     * is one and none is on its way.
     */
    fun findAllSubjects(force: Boolean, timestamp: Long) {
        val query = searchQuery?.trim().orEmpty()
        if (query.isEmpty()) {
            return
        }
        if (!force && (searchSubjectsLoading || query != loadedSearchQuery || searchSubjects.size >= searchSubjectsCount)) {
            return
        }
        val page = if (force) 1 else searchSubjects.size / PAGE_SIZE + 1
        searchTimestamp = timestamp
        searchSubjectsLoading = true
        view?.showLoading(true)
        thread {
            try {
                val result = subjectRepository.search(query, page, PAGE_SIZE)
                handler.post {
                    if (timestamp != searchTimestamp) return@post
                    searchSubjectsLoading = false
                    searchSubjects = if (page == 1) result.subjects else searchSubjects + result.subjects
                    searchSubjectsCount = result.total
                    loadedSearchQuery = query
                    showResults(true)
                }
            } catch (e: Exception) {
                val errorMessage = errorMessageOf(e)
                handler.post {
                    if (timestamp != searchTimestamp) return@post
                    searchSubjectsLoading = false
                    showError(errorMessage, true)
                }
            }
        }
    }

    /**
     * Typed text: on the search tab it is what the next search looks for; on the schedule tab the
     * schedule is narrowed to it at once.
     */
    fun searchSubject(query: String, isSearchTab: Boolean, timestamp: Long) {
        if (isSearchTab) {
            searchQuery = query
            return
        }
        scheduleQuery = query
        if (timestamp >= scheduleTimestamp) {
            showResults(false)
        }
    }

    /** Forgets the search tab's query and results, or the schedule tab's typed text. */
    fun invalidateSearch(isSearchTab: Boolean) {
        if (isSearchTab) {
            searchTimestamp = 0
            searchQuery = null
            loadedSearchQuery = ""
            searchSubjects = emptyList()
            searchSubjectsCount = 0
            searchSubjectsLoading = false
        } else {
            scheduleQuery = null
        }
    }

    /**
     * The row tapped: a subject of either list by its hash code, or "No subject" (0), which comes
     * back as an empty subject.
     */
    fun updateSubject(tag: Int) {
        val subject = (allScheduleSubjects + searchSubjects).firstOrNull { it.hashCode() == tag }
        if (subject != null || tag == 0) {
            view?.notifySubjectUpdated(subject ?: Subject())
        }
    }

    /** A subject entered by hand: it is remembered for the suggestions and becomes the recording's. */
    fun updateSubject(subject: Subject) {
        rememberSubjectsRepository.remember(subject)
        view?.notifySubjectUpdated(subject)
    }

    private fun showResults(isSearch: Boolean) {
        if (view?.ready() != true) return
        val empty = if (isSearch) searchSubjects.isEmpty() else scheduleSubjects.isEmpty()
        if (empty) {
            view?.notifyEmptyResults(isSearch)
        } else {
            view?.showSubjectResults(isSearch)
        }
    }

    private fun showError(errorMessage: ErrorMessage, isSearch: Boolean) {
        if (view?.ready() != true) return
        if (errorMessage.statusCode == 401) {
            view?.notifyInvalidToken()
        } else {
            view?.showError(errorMessage, isSearch)
        }
    }

    private fun matches(subject: Subject, text: String): Boolean =
        text.isBlank() || listOf(subject.name, subject.visitorId).any { it.contains(text.trim(), ignoreCase = true) }

    companion object {
        const val PAGE_SIZE = 10
    }
}
