package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.DocumentType
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject

class DocumentTypeRepository @Inject constructor(
    private val okHttpClientManager: OkHttpClientManager,
    private val authRepository: AuthRepository
) {

    /** The document types of the group on the server. */
    fun fetchDocumentTypes(groupId: Int): List<DocumentType> {
        val url = String.format(URL.value(URL.GROUP_DOCUMENT_TYPES), groupId)
        val request = buildRequest(url, mapOf("Authorization" to bearer(loadToken()))).build()
        val array = JSONArray(okHttpClientManager.instance.send(request))
        return (0 until array.length()).map { index ->
            array.getJSONObject(index).let { DocumentType(it.getInt("id"), it.getString("title")) }
        }
    }

    /** The logged-in user's default document type as stored on this device. */
    fun loadDefaultDocumentType(): DocumentType? {
        val realm = Realm.getDefaultInstance()
        val documentType = realm.loadValidUser()?.documentType
        realm.close()
        return documentType
    }

    /**
     * Saves the logged-in user's default document type on the server, with the app and device that
     * asks; the user the server answers with is stored.
     */
    fun updateDocumentType(documentTypeId: Int, appVersion: String, packageName: String, deviceName: String, pushToken: String, osVersion: String): User =
        authRepository.updateUserChoice(URL.USER_DOCUMENT_TYPE, "documentTypeId", documentTypeId, appVersion, packageName, deviceName, pushToken, osVersion)
}
