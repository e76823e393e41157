/*
 * Tests GroupPresenter and DocumentTypePresenter against a StubServer, with both views writing
 * into one events list and keeping the last error. setUp points serverAddress at the stub and
 * stores user 1 with a stub-issued token, group 4 and document type 2. Each test builds a fresh
 * presenter through a helper that also attaches the view. Assertions read both the stub's record
 * of the user (serverUser) and the local one (localUser). tearDown wipes Realm, restores the
 * address and closes the stub.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.DocumentType
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Group
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.DocumentTypeRepository
import com.garmevex.dictate.rules.domain.repository.GroupRepository
import com.garmevex.dictate.rules.domain.repository.loadValidUser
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
class PickerPresentersTest {
    private val server = StubServer().start()
    private val defaultAddress = serverAddress
    private val events = mutableListOf<String>()
    private var error: ErrorMessage? = null
    /**
     * Both repository kinds share this one AuthRepository.
     */
    private val authRepository = AuthRepository(OkHttpClientManager())

    private val groupView = object : GroupPresenter.GroupView {
        override fun ready() = true
        override fun showLoading() { events += "loading" }
        override fun onSuccess() { events += "success" }
        override fun onEmpty() { events += "empty" }
        override fun onError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "error"
        }
        override fun onInvalidToken() { events += "invalidToken" }
        override fun onDocumentTypeSynchronized() { events += "synchronized" }
    }

    private val documentTypeView = object : DocumentTypePresenter.DocumentTypeView {
        override fun ready() = true
        override fun showLoading() { events += "loading" }
        override fun onSuccess() { events += "success" }
        override fun onEmpty() { events += "empty" }
        override fun onError(errorMessage: ErrorMessage) {
            error = errorMessage
            events += "error"
        }
        override fun onInvalidToken() { events += "invalidToken" }
        override fun onInvalidGroupId() { events += "invalidGroup" }
        override fun onDocumentTypeSynchronized() { events += "synchronized" }
    }

    private fun groupPresenter() =
        GroupPresenter(GroupRepository(OkHttpClientManager(), authRepository)).also { it.attachView(groupView) }

    private fun documentTypePresenter() =
        DocumentTypePresenter(DocumentTypeRepository(OkHttpClientManager(), authRepository)).also { it.attachView(documentTypeView) }

    private fun serverUser() = server.users().first { it.getInt("id") == 1 }

    /**
     * loadValidUser returns the stored user that has a token; the !! fails the test if there is
     * none.
     */
    private fun localUser(): User = Realm.getDefaultInstance().loadValidUser()!!

    @Before
    fun setUp() {
        serverAddress = server.address
        Realm.getDefaultInstance().executeTransaction {
            it.copyToRealmOrUpdate(User(id = 1, name = "Ann Lee", token = server.issueToken(serverUser()),
                group = Group(4, "Cardiology"), documentType = DocumentType(2, "Referral letter")))
        }
    }

    @After
    fun tearDown() {
        Realm.getDefaultInstance().deleteAll()
        serverAddress = defaultAddress
        server.close()
    }

    @Test
    fun aGroupPickedAfterAnOldOneIsTheOneTheUserSaw() {
        val presenter = groupPresenter()
        presenter.requestIfNeeded(false)
        // Waits for the first view event before the group change is sent.
        awaitEvents(events, 1)
        presenter.updateGroup(2, "1.16.2", "com.garmevex.cappagh.dictate", "Pixel 8", "", "35")
        awaitEvents(events, 2)
        // The stub now holds the name of group 2 for the user.
        assertEquals("Oncology", serverUser().getJSONObject("group").getString("name"))
        // Oncology has no document types, so the user keeps none.
        assertNull(localUser().documentType)
    }

    @Test
    fun theDocumentTypesAreThoseOfTheGroup() {
        val presenter = documentTypePresenter()
        presenter.requestIfNeeded(isForced = false, gid = 4)
        assertEquals(listOf("success"), awaitEvents(events, 1))
        // Group 4's types come back in the server's order, and the default's id, 2, matches the
        // type stored for the user in setUp.
        assertEquals(listOf("Clinic letter", "Referral letter", "Discharge summary"), presenter.documentTypes!!.map { it.title })
        assertEquals(2, presenter.defaultDocumentType!!.id)

        presenter.requestIfNeeded(isForced = false, gid = 5)
        // Group 5 has no types, so the view hears empty; gid -1 is refused as an invalid group.
        assertEquals(listOf("success", "empty"), awaitEvents(events, 2))
        presenter.requestIfNeeded(isForced = false, gid = -1)
        assertEquals(listOf("success", "empty", "invalidGroup"), awaitEvents(events, 3))
    }

    @Test
    fun aTypeOutsideTheUsersGroupIsRefused() {
        val presenter = documentTypePresenter()
        // Group 1 is not the user's group, 4.
        presenter.requestIfNeeded(isForced = false, gid = 1)
        awaitEvents(events, 1)
        presenter.updateDocumentType(0, "1.16.2", "com.garmevex.cappagh.dictate", "Pixel 8", "", "35")
        assertEquals(listOf("success", "error"), awaitEvents(events, 2))
        // The refusal arrives as an error with status 422.
        assertEquals(422, error!!.statusCode)
        // The stub still holds type 2 for the user.
        assertEquals(2, serverUser().getJSONObject("documentType").getInt("id"))
    }
}
