package com.garmevex.dictate.ui.fragment.callback

import com.garmevex.dictate.rules.domain.model.Task

/**
 * What the home screens ask of their host activity: syncing, uploads and task options.
 */
interface ActivityCallback {

    fun isSyncing(): Boolean

    fun refresh(force: Boolean)

    fun syncTasks(navigateToApprovalWhenCompleted: Boolean)

    fun tasksMixing(): List<String>

    fun updateProgress(progress: Float)

    fun showTaskOptions(page: Int, position: Int, task: Task)

    fun setUserInteracted(interacted: Boolean)

    fun addUpload(uuid: String, oldId: Int?)

    fun ensureCertificate()
}
