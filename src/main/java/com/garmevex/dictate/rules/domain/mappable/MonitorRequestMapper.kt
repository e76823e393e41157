package com.garmevex.dictate.rules.domain.mappable

import com.garmevex.dictate.rules.domain.model.MonitorRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a monitor command from a websocket payload, a JSON object or its text:
 * {"userId": 12, "type": "..."}. Null when it is neither or has no userId.
 */
fun Any.parseMonitorRequest(): MonitorRequest? = try {
    val body = when (this) {
        is JSONObject -> this
        is String -> JSONObject(this)
        else -> null
    }
    if (body == null || !body.has("userId")) null
    else MonitorRequest(body.getInt("userId"), body.optString("type", ""))
} catch (e: JSONException) {
    null
}
