package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.DocumentType
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.repository.DocumentTypeRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * The document types of a group, the user's default one, and saving the default on the server.
 */
class DocumentTypePresenter @Inject constructor(private val documentTypeRepository: DocumentTypeRepository) {

    interface DocumentTypeView {
        fun ready(): Boolean
        fun showLoading()
        fun onSuccess()
        fun onEmpty()
        fun onError(errorMessage: ErrorMessage)
        fun onInvalidToken()
        fun onInvalidGroupId()
        fun onDocumentTypeSynchronized()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: DocumentTypeView? = null
    private var groupId = -1

    /** The document types of the group last asked for; null until they are loaded. */
    var documentTypes: List<DocumentType>? = null
        private set

    /** The logged-in user's default document type, read with the types. */
    var defaultDocumentType: DocumentType? = null
        private set

    fun attachView(view: DocumentTypeView) {
        this.view = view
    }

    fun destroy() {
        view = null
    }

    /**
     * Loads the document types of the group gid, unless they are loaded already and isForced is
     * false. A dictation without a group (-1) has none to offer.
     */
    fun requestIfNeeded(isForced: Boolean, gid: Int) {
        if (gid == -1) {
            if (view?.ready() == true) view?.onInvalidGroupId()
            return
        }
        val loaded = documentTypes
        if (!isForced && loaded != null && gid == groupId) {
            if (view?.ready() == true) {
                if (loaded.isEmpty()) view?.onEmpty() else view?.onSuccess()
            }
            return
        }
        thread {
            try {
                val list = documentTypeRepository.fetchDocumentTypes(gid)
                val default = documentTypeRepository.loadDefaultDocumentType()
                handler.post {
                    groupId = gid
                    documentTypes = list
                    defaultDocumentType = default
                    if (view?.ready() == true) {
                        if (list.isEmpty()) view?.onEmpty() else view?.onSuccess()
                    }
                }
            } catch (e: Exception) {
                post(errorMessageOf(e))
            }
        }
    }

    /** Saves the document type at position as the user's default, with the app and device info. */
    fun updateDocumentType(position: Int, appVersion: String, packageName: String, deviceName: String, pushToken: String, osVersion: String) {
        val selected = documentTypes?.getOrNull(position) ?: return
        thread {
            try {
                val user = documentTypeRepository.updateDocumentType(selected.id, appVersion, packageName, deviceName, pushToken, osVersion)
                handler.post {
                    defaultDocumentType = user.documentType
                    if (view?.ready() == true) view?.onDocumentTypeSynchronized()
                }
            } catch (e: Exception) {
                post(errorMessageOf(e))
            }
        }
    }

    private fun post(errorMessage: ErrorMessage) {
        handler.post {
            if (errorMessage.statusCode == 401) view?.onInvalidToken()
            else if (view?.ready() == true) view?.onError(errorMessage)
        }
    }
}
