package com.garmevex.dictate.rules.domain.mappable

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a server error body such as {"code": 401, "message": "..."}; statusCode is the response's
 * HTTP status. A body without a code gives code 0. Null when the text is not a JSON object.
 */
fun mapErrorMessage(statusCode: Int, json: String): ErrorMessage? = try {
    val body = JSONObject(json)
    ErrorMessage(body.optInt("code", 0), statusCode, body.optString("message", ""))
} catch (e: JSONException) {
    null
}
