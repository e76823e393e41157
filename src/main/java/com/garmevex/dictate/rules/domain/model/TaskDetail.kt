/*
 * A task's document travels in a Parcel as a count, then each section as a name and HTML pair,
 * then the list of sections that can't be edited. For example, two sections are written as the int
 * 2 followed by four strings.
 */
package com.garmevex.dictate.rules.domain.model

import android.os.Parcel
import android.os.Parcelable

/** The document of a task: each section's name with its HTML, and the sections that can't be edited. */
data class TaskDetail(
    var fields: Map<String, String> = emptyMap(),
    val staticFields: List<String> = emptyList()
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        fields = LinkedHashMap<String, String>().apply {
            // A LinkedHashMap keeps the sections in the order they were written. A null string
            // reads as "".
            repeat(parcel.readInt()) { put(parcel.readString() ?: "", parcel.readString() ?: "") }
        },
        staticFields = parcel.createStringArrayList() ?: emptyList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(fields.size)
        fields.forEach { (key, html) ->
            parcel.writeString(key)
            parcel.writeString(html)
        }
        parcel.writeStringList(staticFields)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TaskDetail> = object : Parcelable.Creator<TaskDetail> {
            override fun createFromParcel(source: Parcel): TaskDetail = TaskDetail(source)

            override fun newArray(size: Int): Array<TaskDetail?> = arrayOfNulls(size)
        }
    }
}
