/*
 * Checks the Realm helpers of the repository layer, the JSON readers of the mappable package, and
 * the Parcelable round trip of tasks and queues, all under Robolectric. Each test writes its own
 * records inside executeTransaction and then reads them back through the helper under test. The
 * helpers used here work on the default Realm instance held in the realm field.
 */
package com.garmevex.dictate.rules.domain.repository

import android.os.Bundle
import android.os.Parcel
import com.garmevex.dictate.rules.domain.mappable.mapErrorMessage
import com.garmevex.dictate.rules.domain.mappable.parseMonitorRequest
import com.garmevex.dictate.rules.domain.model.Audio
import com.garmevex.dictate.rules.domain.model.Group
import com.garmevex.dictate.rules.domain.model.Layer
import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.model.WhisperLog
import io.realm.Realm
import io.realm.RealmList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * JUnit builds a fresh RepositoryTest for each test method, so each test fetches the default
     * instance again as the object is built.
     */
    private val realm = Realm.getDefaultInstance()

    @Test
    fun theStoredUserWithATokenIsTheValidUserUntilDeleted() {
        realm.executeTransaction {
            it.copyToRealmOrUpdate(User(id = 3, email = "out@example.com"))
            // Only id 7 carries a token, and the assertion below shows that loadValidUser returns
            // it rather than id 3, which has none.
            it.copyToRealmOrUpdate(User(id = 7, email = "in@example.com", token = "abc"))
        }
        val user = realm.loadValidUser()!!
        assertEquals(7, user.id)
        // user is a managed object read from realm, so deleting it has to happen inside a
        // transaction; afterwards no user with a token is left and loadValidUser gives null.
        realm.executeTransaction { user.deleteFromRealm() }
        assertNull(realm.loadValidUser())
    }

    @Test
    fun taskQueuesAreFoundByUser() {
        realm.executeTransaction {
            it.copyToRealmOrUpdate(TaskQueue(uuid = "a", userId = 1))
            it.copyToRealmOrUpdate(TaskQueue(uuid = "b", userId = 2))
            it.copyToRealmOrUpdate(TaskQueue(uuid = "c", userId = 1))
        }
        // The queue of user 2 is left out, and the two matches come back in the order "a", "c".
        assertEquals(listOf("a", "c"), realm.getTaskQueueUserId(1).map { it.uuid })
    }

    @Test
    fun everyWhisperLogLineIsKept() {
        appendWhisperLog(WhisperLog(1, 10, "a", Date(), "first"))
        // Both entries have the same first three arguments and differ only in message, so two rows
        // in the result show that appendWhisperLog adds a row rather than replacing one.
        appendWhisperLog(WhisperLog(1, 10, "a", Date(), "second"))
        assertEquals(listOf("first", "second"), realm.where(WhisperLog::class.java).findAll().map { it.message })
    }

    @Test
    fun serverErrorBodiesAndMonitorCommandsAreRead() {
        val error = mapErrorMessage(429, """{"code": 90154522, "message": "Quarantined"}""")!!
        // The code comes from the JSON body, while statusCode is the HTTP status passed in, 429.
        assertEquals(listOf(90154522, 429), listOf(error.code, error.statusCode))
        assertEquals("Quarantined", error.message)
        // A body without a code still maps, with code 0; text that is not JSON gives null instead
        // of an error object.
        assertEquals(0, mapErrorMessage(500, """{"message": "Oops"}""")!!.code)
        assertNull(mapErrorMessage(500, "{not json"))

        // type compares equal to the string "2", so the numeric JSON value is read back as text.
        val request = JSONObject("""{"userId": 7, "type": 2}""").parseMonitorRequest()!!
        assertEquals(listOf("7", "2"), listOf(request.userId.toString(), request.type))
        // The String receiver works too, and a request without userId gives null.
        assertNull("""{"type": 2}""".parseMonitorRequest())
    }

    @Test
    fun tasksAndQueuesCrossABundleWhole() {
        val subject = Subject(name = "Ann Lee", visitorId = "V12", birth = "1970-01-02")
        val task = Task(id = 5, uuid = "u", status = "wfa", subject = subject, audio = Audio("http://a/b.mp3"), createdAt = Date(1000))
        val queue = TaskQueue(uuid = "q", group = Group(4, "Cardiology"), layers = RealmList(Layer(0, 1, 0, 2500)))
        // Both objects go into one Bundle, which is flattened to a Parcel and rebuilt from it, as
        // happens when a Bundle crosses processes.
        val bundle = Bundle().apply { putParcelable("task", task); putParcelable("queue", queue) }
        val parcel = Parcel.obtain()
        bundle.writeToParcel(parcel, 0)
        // The read has to start from position 0; otherwise it would begin where the write ended.
        parcel.setDataPosition(0)
        // The rebuilt Bundle needs a class loader that can find Task and TaskQueue before
        // getParcelable can unparcel them.
        val read = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = Task::class.java.classLoader }
        val readTask = read.getParcelable<Task>("task")!!
        // subject is compared with equals, so the nested Subject has to come back with all its
        // fields.
        assertEquals(listOf(5, "u", "wfa", subject, "http://a/b.mp3", Date(1000)),
            listOf(readTask.id, readTask.uuid, readTask.status, readTask.subject, readTask.audio?.mp3, readTask.createdAt))
        val readQueue = read.getParcelable<TaskQueue>("queue")!!
        assertEquals("Cardiology", readQueue.group?.name)
        // single() also checks that the layer list came back with exactly one element.
        assertEquals(2500L, readQueue.layers.single().duration)
    }
}
