package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import io.realm.Realm
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.threeten.bp.LocalDate
import java.util.Calendar
import javax.inject.Inject

/** One page of the task history; isLastPage tells that no page follows it. */
class HistoryPage(val tasks: List<Task>, val isLastPage: Boolean)

class TaskHistoryRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /**
     * The logged-in user's tasks, newest first: page (from 1) of perPage tasks, those whose subject
     * or id matches text, created on a day of dateRange in this device's time zone. The tasks are
     * stored, so the playback service's status changes reach the rows that show them.
     */
    fun loadHistory(page: Int, perPage: Int, text: String, dateRange: ClosedRange<LocalDate>?): HistoryPage {
        val url = URL.value(URL.TASK_HISTORY).toHttpUrl().newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("perPage", perPage.toString())
            .addQueryParameter("text", text)
        dateRange?.let {
            url.addQueryParameter("createdFrom", startOfDayMillis(it.start).toString())
            url.addQueryParameter("createdTo", startOfDayMillis(it.endInclusive.plusDays(1)).toString())
        }
        val request = buildRequest(url.build().toString(), mapOf("Authorization" to bearer(loadToken()))).build()
        val json = JSONObject(okHttpClientManager.instance.send(request))
        val items = json.getJSONArray("tasks")
        val tasks = (0 until items.length()).map { parseTask(items.getJSONObject(it)) }

        Realm.getDefaultInstance().apply {
            executeTransaction { realm ->
                tasks.forEach { task ->
                    // The playback and upload states are the device's own; the server has none.
                    realm.where(Task::class.java).equalTo("id", task.id).findFirst()?.let { stored ->
                        task.playPauseStatus = stored.playPauseStatus
                        task.uploadStatus = stored.uploadStatus
                        task.uploadProgress = stored.uploadProgress
                    }
                    realm.copyToRealmOrUpdate(task)
                }
            }
            close()
        }
        return HistoryPage(tasks, json.getBoolean("isLastPage"))
    }

    // Midnight of the day in this device's time zone, in milliseconds since the epoch.
    private fun startOfDayMillis(day: LocalDate): Long = Calendar.getInstance().apply {
        clear()
        set(day.year, day.monthValue - 1, day.dayOfMonth)
    }.timeInMillis
}
