package com.garmevex.dictate.rules.domain.helper

import android.os.Handler
import android.os.Looper
import com.garmevex.dictate.rules.domain.model.TaskDetail
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Builds the preview page of a task's document off the main thread and hands it to callback on
 * the main thread: each section that has text under its name, in textColor, fontSize px text with
 * padding px around the page. A document with no text gives "".
 */
fun createPreviewHTMLAsync(
    taskDetail: TaskDetail,
    textColor: String,
    fontSize: Int,
    padding: Int,
    callback: (String) -> Unit
) {
    val handler = Handler(Looper.getMainLooper())
    thread {
        val html = createPreviewHTML(taskDetail, textColor, fontSize, padding)
        handler.post { callback(html) }
    }
}

private fun createPreviewHTML(taskDetail: TaskDetail, textColor: String, fontSize: Int, padding: Int): String {
    val sections = taskDetail.fields.filterValues { it.replace(Regex("<[^>]*>"), "").isNotBlank() }
    if (sections.isEmpty()) return ""
    val body = StringBuilder()
    sections.forEach { (key, html) ->
        body.append("<h4>").append(key.uppercase(Locale.getDefault())).append("</h4>").append(html)
    }
    return "<html><head><meta charset=\"utf-8\"><style>body{color:$textColor;font-size:${fontSize}px;" +
        "padding:${padding}px;margin:0}</style></head><body>$body</body></html>"
}
