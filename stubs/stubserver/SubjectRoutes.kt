/*
 * Stand-in for the dictation server (with StubServer.kt): the subjects (patients or clients) a
 * dictation can be about. The schedule of a day, filtered by list type and subject type; the search
 * over all subjects, a page at a time; the subject types. Seeded from seed.json's "subjects",
 * "subjectSchedule" (each entry's day counted from the server's today) and "subjectTypes".
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok
import java.time.LocalDate

object SubjectRoutes {
    fun install(server: StubServer) {
        // date is yyyy-MM-dd; listType and subjectType, when given, narrow the day's list. The
        // subjects come in the order of their admission time, with the admission (day and time,
        // yyyy-MM-dd HH:mm) and status.
        server.route("GET", "/api/v1/subjects/schedule") { call ->
            val day = LocalDate.parse(call.query["date"] ?: error("date is required"))
            val listType = call.query["listType"]
            val subjectType = call.query["subjectType"]
            val subjects = server.list("subjectSchedule").objects()
                .filter { LocalDate.now().plusDays(it.getLong("dayOffset")) == day }
                .filter { listType == null || it.getString("listType") == listType }
                .sortedBy { it.getString("admitTime") }
                .map { entry ->
                    subject(server, entry.getString("alternativeId"))
                        .put("admitDate", "$day ${entry.getString("admitTime")}")
                        .put("patientStatus", entry.getString("patientStatus"))
                        .put("listType", entry.getString("listType"))
                }
                .filter { subjectType == null || it.getString("subjectType") == subjectType }
            ok(JSONObject().put("subjects", JSONArray(subjects)))
        }
        // query matches a part of the name or id, in any case; page counts from 1. total: the
        // matches on all pages.
        server.route("GET", "/api/v1/subjects") { call ->
            val query = call.query["query"].orEmpty().trim()
            val page = call.query["page"]?.toInt() ?: 1
            val perPage = call.query["perPage"]?.toInt() ?: 10
            val found = server.list("subjects").objects()
                .filter { s -> listOf(s.getString("name"), s.getString("visitorId")).any { it.contains(query, ignoreCase = true) } }
                .sortedBy { it.getString("name") }
            val first = ((page - 1) * perPage).coerceAtMost(found.size)
            val last = (first + perPage).coerceAtMost(found.size)
            ok(JSONObject()
                .put("subjects", JSONArray(found.subList(first, last).map { JSONObject(it.toString()) }))
                .put("total", found.size))
        }
        server.route("GET", "/api/v1/subjects/types") {
            ok(JSONObject().put("subjectTypes", server.list("subjectTypes")))
        }
    }

    private fun subject(server: StubServer, alternativeId: String): JSONObject =
        JSONObject(server.list("subjects").objects().first { it.getString("alternativeId") == alternativeId }.toString())
}
