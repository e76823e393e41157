package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.Group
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

class GroupRepository @Inject constructor(
    private val okHttpClientManager: OkHttpClientManager,
    private val authRepository: AuthRepository
) {

    /** The groups on the server, old ones included. */
    fun fetchGroups(): List<Group> {
        val request = buildRequest(URL.value(URL.GROUPS), mapOf("Authorization" to bearer(loadToken()))).build()
        val array = JSONArray(okHttpClientManager.instance.send(request))
        return (0 until array.length()).map { index ->
            array.getJSONObject(index).let { Group(it.getInt("id"), it.getString("name"), it.optBoolean("old")) }
        }
    }

    /** The logged-in user's group as stored on this device. */
    fun loadGroup(): Group? {
        val realm = Realm.getDefaultInstance()
        val group = realm.loadValidUser()?.group
        realm.close()
        return group
    }

    /**
     * Changes the logged-in user's group on the server, with the app and device that asks. The
     * server answers with the user, whose default document type follows the group; it is stored.
     */
    fun updateGroup(groupId: Int, appVersion: String, packageName: String, deviceName: String, pushToken: String, osVersion: String): User =
        authRepository.updateUserChoice(URL.USER_GROUP, "groupId", groupId, appVersion, packageName, deviceName, pushToken, osVersion)
}
