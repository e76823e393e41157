/*
 * An attachment is stored in Realm and can also travel in a Parcel: seven fields, written and read
 * in the same order, with the date and boolean going through the compat helpers. uploadStatus
 * holds the ordinal of TaskAttachmentUploadStatus, and it defaults to UPLOADED, which is 1.
 */
package com.garmevex.dictate.rules.domain.model

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * A file attached to a task (format "pdf", "jpg", ...). include says whether it goes with the
 * dictation; uploadStatus holds a TaskAttachmentUploadStatus value.
 */
class TaskAttachment(
    @PrimaryKey
    var id: Int = 0,
    var format: String = "",
    var originalFileName: String? = null,
    var createdAt: Date? = null,
    var ownerName: String? = null,
    var include: Boolean = false,
    var uploadStatus: Int = TaskAttachmentUploadStatus.UPLOADED.value
) : RealmObject(), Parcelable {

    private constructor(parcel: Parcel) : this(
        id = parcel.readInt(),
        format = parcel.readString() ?: "",
        originalFileName = parcel.readString(),
        createdAt = parcel.readCompatDate(),
        ownerName = parcel.readString(),
        include = parcel.readCompatBoolean(),
        uploadStatus = parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(format)
        parcel.writeString(originalFileName)
        parcel.writeCompatDate(createdAt)
        parcel.writeString(ownerName)
        parcel.writeCompatBoolean(include)
        parcel.writeInt(uploadStatus)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * This is a constant label for the class.
         */
        const val TAG = "TaskAttachment"

        @JvmField
        val CREATOR: Parcelable.Creator<TaskAttachment> = object : Parcelable.Creator<TaskAttachment> {
            override fun createFromParcel(source: Parcel): TaskAttachment = TaskAttachment(source)

            override fun newArray(size: Int): Array<TaskAttachment?> = arrayOfNulls(size)
        }
    }
}

/**
 * value is the ordinal: UPLOADING is 0, UPLOADED 1 and ERROR 2. Reordering the entries changes
 * what the stored and parcelled ints mean.
 */
enum class TaskAttachmentUploadStatus {
    UPLOADING, UPLOADED, ERROR;

    val value: Int get() = ordinal
}
