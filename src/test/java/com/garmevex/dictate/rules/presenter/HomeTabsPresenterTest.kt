/*
 * Tests QueuePresenter and ApprovalPresenter, which share one QueueRepository, against a
 * StubServer. Both views append to a single events list, so the assertions see the order of events
 * across the two tabs. A user logs in when logIn stores a Realm User carrying a token the stub
 * issued. tearDown wipes Realm, restores serverAddress and closes the stub.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** The rules of the home screen's queue and approval tabs that their job tests (HomeTabsJobsTest) do not take. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private val repository = QueueRepository(OkHttpClientManager())

    private val queuePresenter = QueuePresenter(repository)
    private val approvalPresenter = ApprovalPresenter(repository)

    private val queueView = object : QueuePresenter.QueueView {
        override fun ready() = true
        override fun startRefreshing() {}
        override fun resumeTasks() {}
        override fun hideTaskList() {}
        override fun showLoadingPlaceholder() {}
        override fun onTasksEmpty() { events += "queue empty" }
        override fun onError(errorMessage: ErrorMessage) { events += "queue error" }
        override fun onTasksLoaded() { events += "queue loaded" }
        override fun onUpdatePriorityError(errorMessage: ErrorMessage, position: Int) { events += "priority error ${errorMessage.statusCode}" }
        override fun onPriorityUpdated(position: Int) { events += "priority updated $position" }
        override fun onTaskDiscarded(isDbDiscarded: Boolean) {}
        override fun onTaskRejected() {}
        // The event records whether the message id passed is the upload_reset string.
        override fun onTaskReset(uuid: String, textId: Int) { events += "reset $uuid ${textId == R.string.upload_reset}" }
        override fun onTaskNotReset() { events += "not reset" }
        override fun notifyException(ex: Exception) {}
        override fun notifyInvalidToken() { events += "invalid token" }
        override fun tasksMixing(): List<String> = emptyList()
        override fun updateTaskProgress(position: Int, currentPosition: Long) {}
    }

    private val approvalView = object : ApprovalPresenter.ApprovalView {
        override fun ready() = true
        override fun resumePresenter() {}
        override fun showError(errorMessage: ErrorMessage) { events += "approval error" }
        override fun showNoUser(invalidToken: Boolean) { events += "no user" }
        override fun updateItemProgress(taskId: Int, elapsedMillis: Long) {}
        // The task ids are read back from the presenter when the callback fires, so the event
        // shows which tasks the list holds at that moment.
        override fun onTasksLoaded() { events += "approval loaded ${approvalPresenter.getTasks()!!.map { it.id }}" }
        override fun showRefreshing() {}
        override fun onTasksEmpty() { events += "approval empty" }
        override fun refreshEmptyState() {}
    }

    @Before
    fun setUp() {
        serverAddress = server.address
        queuePresenter.attachView(queueView)
        approvalPresenter.attachView(approvalView)
    }

    @After
    fun tearDown() {
        Realm.getDefaultInstance().deleteAll()
        serverAddress = defaultAddress
        server.close()
    }

    private fun logIn(userId: Int) {
        val user = server.users().first { it.getInt("id") == userId }
        // The stored user holds only the id and the token the stub issued for it.
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(User(id = userId, token = server.issueToken(user))) }
    }

    @Test
    fun anotherUsersApprovalListIsTheirsAndNoUserIsSentToLogin() {
        approvalPresenter.resume()
        // With nobody logged in, resume reports "no user" at once, so this is asserted without
        // waiting.
        assertEquals(listOf("no user"), events)
        logIn(2)
        approvalPresenter.resume()
        // After user 2 is stored, resume reports empty and then loaded with task 201 alone.
        assertEquals(listOf("no user", "approval empty", "approval loaded [201]"), awaitEvents(events, 3))
    }

    @Test
    fun aFinishedUploadIsNotReset() {
        logIn(1)
        // syncTasks runs directly here, so the server's tasks for user 1 are in Realm before the
        // queue is read.
        repository.syncTasks()
        val realm = Realm.getDefaultInstance()
        // The local entry marks server task 101 with UPLOAD_ERROR, although the test treats that
        // upload as finished.
        realm.executeTransaction { it.copyToRealmOrUpdate(TaskQueue(uuid = "task-101", idAtServer = 101, userId = 1, uploadStatus = UploadStatus.UPLOAD_ERROR.value)) }
        queuePresenter.resume()
        queuePresenter.resetTask(0)
        // The second event is "not reset", and the stored status is checked below to be unchanged.
        assertEquals("not reset", awaitEvents(events, 2).last())
        assertEquals(UploadStatus.UPLOAD_ERROR.value, realm.where(TaskQueue::class.java).equalTo("uuid", "task-101").findFirst()!!.uploadStatus)
    }
}
