/*
 * Checks task detail and editing against a local server. setUp stores a user with a token the
 * server issued and two local tasks, one with status wfa and one completed. One object serves as
 * the view for both the detail presenter and the editor. open() loads a task, asks for its detail
 * and waits for the three callbacks this produces, so each test starts from a shown detail with an
 * empty log. The tests then compare callbacks and the server's stored documents.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskDetail
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.TaskDetailRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.StubServer.Companion.objects

@RunWith(RobolectricTestRunner::class)
class TaskDetailPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var shown: TaskDetail? = null
    private var error: ErrorMessage? = null

    private val presenter = TaskDetailPresenter(TaskDetailRepository(OkHttpClientManager()))
    private val editor = TaskEditorPresenter(TaskDetailRepository(OkHttpClientManager()))

    /**
     * The editor gets this view through setView, and the detail presenter through attachView.
     */
    private val view = object : TaskDetailPresenter.TaskDetailView, TaskEditorPresenter.TaskEditorView {
        override fun ready() = true
        override fun showInvalidToken() { events += "invalidToken" }
        override fun showLoading() { events += "loading" }
        override fun showSendBackError(errorMessage: ErrorMessage, reason: String) {
            error = errorMessage
            events += "sendBackError $reason"
        }
        override fun showSendBackSuccessful() { events += "sentBack" }
        override fun showTaskDetail(taskDetail: TaskDetail, editable: Boolean) {
            shown = taskDetail
            events += "detail editable=$editable"
        }
        override fun showTaskDetailError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "detailError"
        }
        override fun showTaskUpdateError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "updateError"
        }
        override fun showTaskUpdated() { events += "task" }
        override fun showTaskValueUpdated(approved: Boolean) { events += "updated approved=$approved" }
        override fun updateEditDocument(editable: Boolean) {}
        override fun onChangesSaved() { events += "saved" }
        override fun onError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "saveError"
        }
    }

    @Before
    fun setUp() {
        serverAddress = server.address
        val ann = server.users().first { it.getInt("id") == 1 }
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(User(id = 1, token = server.issueToken(ann)))
            it.copyToRealmOrUpdate(Task(id = 101, status = "wfa"))
            it.copyToRealmOrUpdate(Task(id = 103, status = "completed"))
        }
        presenter.attachView(view)
        editor.setView(view)
    }

    @After
    fun tearDown() {
        Realm.getDefaultInstance().deleteAll()
        serverAddress = defaultAddress
        server.close()
    }

    /**
     * Reads the server's stored document for the task; first throws if the server has none for
     * that id.
     */
    private fun document(taskId: Int): JSONObject = server.list("taskDocuments").objects().first { it.getInt("taskId") == taskId }

    private fun open(taskId: Int) {
        presenter.loadTask(taskId)
        presenter.requestTaskDetailIfNeeded()
        // These are the same three steps the invalid-token test shows: the local task, loading,
        // then the request's answer.
        awaitEvents(events, 3)
        events.clear()
    }

    @Test
    fun aTaskNotWaitingForApprovalCannotBeApproved() {
        open(103)
        presenter.updateTaskStatus(true)
        // The completed task is refused with 409, and the server keeps its status as completed.
        assertEquals(listOf("updateError"), awaitEvents(events, 1))
        assertEquals(409, error!!.code)
        assertEquals("completed", document(103).getString("status"))
    }

    @Test
    fun anInvalidTokenIsReported() {
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(User(id = 1, token = "expired")) }
        presenter.loadTask(101)
        presenter.requestTaskDetailIfNeeded()
        // loadTask reports the local task and loading before the request fails on the token.
        assertEquals(listOf("task", "loading", "invalidToken"), awaitEvents(events, 3))
    }

    @Test
    fun anEditIsThereOnTheNextRead() {
        open(101)
        editor.setTaskId(101)
        // The editor works on the detail the presenter just loaded, for the same task id.
        editor.setTaskDetail(presenter.taskDetail)
        editor.updateField(1, "<p>Abnormal <b>ECG</b>.</p>")
        editor.updateField(2, "<p>Someone else</p>")
        editor.saveChanges()
        // saveChanges must answer with exactly one saved callback.
        assertEquals(listOf("saved"), awaitEvents(events, 1))
        events.clear()
        // The detail is read from the server again. The field-1 text comes back under findings,
        // while signature holds a value other than the field-2 text.
        presenter.requestTaskDetailIfNeeded()
        awaitEvents(events, 1)
        assertEquals("<p>Abnormal <b>ECG</b>.</p>", shown!!.fields["findings"])
        assertEquals("<p>Dr Ann Lee</p>", shown!!.fields["signature"])
    }
}
