package com.garmevex.dictate.rules.presenter

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.Group
import com.garmevex.dictate.rules.domain.repository.GroupRepository
import com.garmevex.dictate.rules.domain.request.errorMessageOf
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * The groups a user can pick, the user's own group, and changing it on the server (the user's
 * default document type follows the group there).
 */
class GroupPresenter @Inject constructor(private val groupRepository: GroupRepository) {

    interface GroupView {
        fun ready(): Boolean
        fun showLoading()
        fun onSuccess()
        fun onEmpty()
        fun onError(errorMessage: ErrorMessage)
        fun onInvalidToken()
        /** The user's group was changed and the default document type synchronized with it. */
        fun onDocumentTypeSynchronized()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var view: GroupView? = null

    /** All the groups the server lists, old ones included; null until they are loaded. */
    var groups: List<Group>? = null
        private set

    /** The logged-in user's group, read with the groups. */
    var group: Group? = null
        private set

    fun attachView(view: GroupView) {
        this.view = view
    }

    fun destroy() {
        view = null
    }

    /** Loads the groups, unless they are loaded already and force is false. */
    fun requestIfNeeded(force: Boolean) {
        val loaded = groups
        if (!force && loaded != null) {
            if (view?.ready() == true) {
                if (loaded.isEmpty()) view?.onEmpty() else view?.onSuccess()
            }
            return
        }
        thread {
            try {
                val list = groupRepository.fetchGroups()
                val userGroup = groupRepository.loadGroup()
                handler.post {
                    groups = list
                    group = userGroup
                    if (view?.ready() == true) {
                        if (list.isEmpty()) view?.onEmpty() else view?.onSuccess()
                    }
                }
            } catch (e: Exception) {
                post(errorMessageOf(e))
            }
        }
    }

    /**
     * Makes the group at position the user's group. The position is one of the list the user sees,
     * which leaves the old groups out.
     */
    fun updateGroup(position: Int, appVersion: String, packageName: String, deviceName: String, pushToken: String, osVersion: String) {
        val selected = groups?.filter { !it.old }?.getOrNull(position) ?: return
        thread {
            try {
                val user = groupRepository.updateGroup(selected.id, appVersion, packageName, deviceName, pushToken, osVersion)
                handler.post {
                    group = user.group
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
