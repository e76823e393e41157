package com.garmevex.dictate.rules.presenter

import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.mappable.OpusComplexity
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.event.Priority
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import com.garmevex.dictate.rules.domain.repository.QueueRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import io.realm.Realm
import io.realm.RealmList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.StubServer.Companion.objects
import java.io.File
import java.nio.file.Files

/** The home screen's tabs (queue, drafts, approval) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsPresenterTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private val repository = QueueRepository(OkHttpClientManager())
    private val fileDir: File = Files.createTempDirectory("recordings").toFile()

    private val queuePresenter = QueuePresenter(repository)
    private val draftPresenter = DraftPresenter(repository)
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
        override fun onTaskReset(uuid: String, textId: Int) { events += "reset $uuid ${textId == R.string.upload_reset}" }
        override fun onTaskNotReset() { events += "not reset" }
        override fun notifyException(ex: Exception) {}
        override fun notifyInvalidToken() { events += "invalid token" }
        override fun tasksMixing(): List<String> = emptyList()
        override fun updateTaskProgress(position: Int, currentPosition: Long) {}
    }

    private val draftView = object : DraftPresenter.DraftView {
        override fun showPlaceholder() {}
        override fun getFileDir(): String = fileDir.path
        override fun onRecordingMixError(abortCount: Int) { events += "mix error" }
        override fun onRecordingMixStarted(uuid: String) { events += "mix started $uuid" }
        override fun onRecordingMixedToUpload(uuid: String) { events += "to upload $uuid" }
        override fun onTaskQueueDeleted() { events += "draft deleted" }
        override fun onTasksEmpty() { events += "drafts empty" }
        override fun onTasksLoaded() { events += "drafts loaded" }
        override fun opusComplexity(): OpusComplexity = OpusComplexity.values().first()
        override fun ready() = true
        override fun resumePresenter() {}
        override fun showNoUser(boolean: Boolean) { events += "no user" }
    }

    private val approvalView = object : ApprovalPresenter.ApprovalView {
        override fun ready() = true
        override fun resumePresenter() {}
        override fun showError(errorMessage: ErrorMessage) { events += "approval error" }
        override fun showNoUser(el: Boolean) { events += "no user" }
        override fun updateItemProgress(attached: Int, itemPosition: Long) {}
        override fun onTasksLoaded() { events += "approval loaded ${approvalPresenter.getTasks()!!.map { it.id }}" }
        override fun showRefreshing() {}
        override fun onTasksEmpty() { events += "approval empty" }
        override fun refreshEmptyState() {}
    }

    @Before
    fun setUp() {
        serverAddress = server.address
        queuePresenter.attachView(queueView)
        draftPresenter.attachView(draftView)
        approvalPresenter.attachView(approvalView)
    }

    @After
    fun tearDown() {
        Realm.getDefaultInstance().deleteAll()
        serverAddress = defaultAddress
        server.close()
        fileDir.deleteRecursively()
    }

    private fun logIn(userId: Int) {
        val user = server.users().first { it.getInt("id") == userId }
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(User(id = userId, token = server.issueToken(user))) }
    }

    private fun serverTask(id: Int): JSONObject = server.list("tasks").objects().first { it.getInt("id") == id }

    @Test
    fun theQueueListsTheUsersTasksAndTheApprovalTabThoseWaitingForApproval() {
        logIn(1)
        repository.syncTasks()
        queuePresenter.resume()
        assertEquals(listOf(101, 102, 103, 104, 105), queuePresenter.tasks!!.map { it.id })
        assertEquals(UploadStatus.UPLOAD_NEEDS_COMPLETE.value, queuePresenter.getTask(4)!!.uploadStatus)

        approvalPresenter.resume()
        assertEquals(listOf("queue loaded", "approval loaded [101, 102]", "approval loaded [101, 102]"), awaitEvents(events, 3))
    }

    @Test
    fun anotherUsersApprovalListIsTheirsAndNoUserIsSentToLogin() {
        approvalPresenter.resume()
        assertEquals(listOf("no user"), events)
        logIn(2)
        approvalPresenter.resume()
        assertEquals(listOf("no user", "approval empty", "approval loaded [201]"), awaitEvents(events, 3))
    }

    @Test
    fun aPriorityChangeIsOnTheServerAtTheNextRead() {
        logIn(1)
        repository.syncTasks()
        queuePresenter.resume()
        queuePresenter.updatePriority(1, Priority.URGENT)
        assertEquals("priority updated 1", awaitEvents(events, 3).last())
        assertEquals(Priority.URGENT.value, serverTask(102).getInt("priority"))
        repository.syncTasks()
        queuePresenter.resume()
        assertEquals(Priority.URGENT.value, queuePresenter.getTask(1)!!.priority)
    }

    @Test
    fun aResetRequeuesAnUnfinishedUploadAndAFinishedOneIsNotReset() {
        logIn(1)
        repository.syncTasks()
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(TaskQueue(uuid = "task-105", idAtServer = 105, userId = 1, uploadStatus = UploadStatus.UPLOAD_NEEDS_COMPLETE.value))
        }
        queuePresenter.resume()
        queuePresenter.resetTask(4)
        assertEquals("reset task-105 true", awaitEvents(events, 3).last())
        assertTrue(serverTask(105).isNull("audio"))
        val realm = Realm.getDefaultInstance()
        assertEquals(UploadStatus.READY_TO_UPLOAD.value, realm.where(TaskQueue::class.java).equalTo("uuid", "task-105").findFirst()!!.uploadStatus)
        assertEquals(UploadStatus.READY_TO_UPLOAD.value, queuePresenter.getTask(4)!!.uploadStatus)

        realm.executeTransaction { it.copyToRealmOrUpdate(TaskQueue(uuid = "task-101", idAtServer = 101, userId = 1, uploadStatus = UploadStatus.UPLOAD_ERROR.value)) }
        queuePresenter.resetTask(0)
        assertEquals("not reset", awaitEvents(events, 4).last())
        assertEquals(UploadStatus.UPLOAD_ERROR.value, realm.where(TaskQueue::class.java).equalTo("uuid", "task-101").findFirst()!!.uploadStatus)
    }

    @Test
    fun aDiscardedDraftLeavesNeitherFilesNorRecordsAndASentOneGoesToTheUpload() {
        logIn(1)
        Realm.getDefaultInstance().executeTransaction { realm ->
            listOf("draft-1", "draft-2").forEachIndexed { i, uuid ->
                realm.copyToRealmOrUpdate(Task(id = -1 - i, uuid = uuid, uploadStatus = UploadStatus.DRAFT.value))
                realm.copyToRealmOrUpdate(TaskQueue(uuid = uuid, userId = 1, uploadStatus = UploadStatus.DRAFT.value, layers = RealmList<Layer>().apply { add(Layer()) }))
            }
        }
        File(fileDir, "draft-1_0.wav").writeText("layer")
        File(fileDir, "draft-2_0.wav").writeText("layer")
        draftPresenter.resume()
        assertEquals(listOf("draft-1", "draft-2"), draftPresenter.tasks!!.map { it.uuid })

        draftPresenter.deleteTask(draftPresenter.getTask(0)!!)
        assertEquals(listOf("drafts loaded", "draft deleted", "drafts loaded"), events)
        assertEquals(listOf("draft-2_0.wav"), fileDir.list()!!.toList())
        val realm = Realm.getDefaultInstance()
        assertEquals(0L, realm.where(TaskQueue::class.java).equalTo("uuid", "draft-1").count())
        assertEquals(listOf("draft-2"), draftPresenter.tasks!!.map { it.uuid })

        draftPresenter.sendTask(draftPresenter.getTask(0)!!)
        assertEquals(listOf("mix started draft-2", "to upload draft-2", "drafts empty"), events.drop(3))
        assertEquals(UploadStatus.READY_TO_UPLOAD.value, realm.where(TaskQueue::class.java).equalTo("uuid", "draft-2").findFirst()!!.uploadStatus)
        assertFalse(realm.where(Task::class.java).findAll().any { it.uploadStatus == UploadStatus.DRAFT.value })
    }
}
