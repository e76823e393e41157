package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.Task
import io.realm.Realm
import javax.inject.Inject

/** What playback reads and writes on this device: the user's playback setting, a task's play state. */
class PlaybackRepository @Inject constructor() {

    /** Whether the logged-in user's settings (as the server sent them at login) allow playback. */
    fun loadUserCanPlayback(): Boolean {
        val realm = Realm.getDefaultInstance()
        val allowed = realm.loadValidUser()?.userSettings?.playbackEnabled ?: false
        realm.close()
        return allowed
    }

    /** Stores a task's play state (a PlayPauseStatus value), so lists and details redraw it. */
    fun storePlayPauseStatus(taskId: Int, playPauseStatus: Int) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.where(Task::class.java).equalTo("id", taskId).findFirst()?.playPauseStatus = playPauseStatus
        }
        realm.close()
    }
}
