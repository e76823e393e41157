package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.bearer
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

/** One page of a subject search; total is the number of matches on all pages. */
class SubjectPage(val subjects: List<Subject>, val total: Int)

/** The subjects on the server: the schedule of a day, and the search over all of them. */
class SubjectRepository @Inject constructor(private val okHttpClientManager: OkHttpClientManager) {

    /**
     * The subjects scheduled on the day of date in this device's time zone, of the list type and the
     * subject type when they are given.
     */
    fun loadSchedule(date: Date, listType: String?, subjectType: String?): List<Subject> {
        val url = URL.value(URL.SUBJECT_SCHEDULE).toHttpUrl().newBuilder()
            .addQueryParameter("date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date))
        listType?.let { url.addQueryParameter("listType", it) }
        subjectType?.let { url.addQueryParameter("subjectType", it) }
        return parseSubjects(JSONObject(get(url.build().toString())).getJSONArray("subjects"))
    }

    /** The subjects whose name or id holds query: page (from 1) of perPage. */
    fun search(query: String, page: Int, perPage: Int): SubjectPage {
        val url = URL.value(URL.SUBJECTS).toHttpUrl().newBuilder()
            .addQueryParameter("query", query)
            .addQueryParameter("page", page.toString())
            .addQueryParameter("perPage", perPage.toString())
        val json = JSONObject(get(url.build().toString()))
        return SubjectPage(parseSubjects(json.getJSONArray("subjects")), json.getInt("total"))
    }

    /** The subject types the schedule can be filtered by. */
    fun loadSubjectTypes(): List<String> {
        val types = JSONObject(get(URL.value(URL.SUBJECT_TYPES))).getJSONArray("subjectTypes")
        return (0 until types.length()).map { types.getString(it) }
    }

    private fun get(url: String): String =
        okHttpClientManager.instance.send(buildRequest(url, mapOf("Authorization" to bearer(loadToken()))).build())

    private fun parseSubjects(items: JSONArray): List<Subject> = (0 until items.length()).map {
        val json = items.getJSONObject(it)
        Subject(
            name = json.optString("name"),
            alternativeId = json.optString("alternativeId"),
            visitorId = json.optString("visitorId"),
            birth = json.optString("birth"),
            age = json.optString("age"),
            sex = json.optString("sex"),
            admitDate = json.optString("admitDate").takeIf { date -> date.isNotEmpty() },
            patientStatus = json.optString("patientStatus").takeIf { status -> status.isNotEmpty() },
            alreadyInUse = json.optBoolean("alreadyInUse")
        )
    }
}
