package com.garmevex.dictate.rules.domain.model

import android.os.Parcel
import android.os.Parcelable
import com.garmevex.dictate.rules.domain.model.event.UploadStatus
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A dictation on the device, from its first recorded layer until it is uploaded. uuid names its
 * files; idAtServer is the task id the server gave it (0 before that). uploadStatus holds an
 * UploadStatus value.
 */
class TaskQueue(
    @PrimaryKey
    var uuid: String = "",
    var idAtServer: Int = 0,
    var userId: Int = 0,
    var priority: Int = 1,
    var uploadStatus: Int = UploadStatus.NOT_READY.value,
    var group: Group? = null,
    var documentType: DocumentType? = null,
    var subject: Subject? = null,
    var layers: RealmList<Layer> = RealmList(),
    var note: String? = null,
    var attachments: RealmList<TaskAttachment> = RealmList()
) : RealmObject(), Parcelable {

    private constructor(parcel: Parcel) : this(
        uuid = parcel.readString() ?: "",
        idAtServer = parcel.readInt(),
        userId = parcel.readInt(),
        priority = parcel.readInt(),
        uploadStatus = parcel.readInt(),
        group = parcel.readSerializable() as Group?,
        documentType = parcel.readSerializable() as DocumentType?,
        subject = parcel.readParcelable(Subject::class.java.classLoader),
        layers = RealmList<Layer>().apply {
            repeat(parcel.readInt()) {
                add(Layer(parcel.readInt(), parcel.readInt(), parcel.readLong(), parcel.readLong()))
            }
        },
        note = parcel.readString(),
        attachments = RealmList<TaskAttachment>().apply {
            addAll(parcel.createTypedArrayList(TaskAttachment.CREATOR).orEmpty())
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid)
        parcel.writeInt(idAtServer)
        parcel.writeInt(userId)
        parcel.writeInt(priority)
        parcel.writeInt(uploadStatus)
        parcel.writeSerializable(group)
        parcel.writeSerializable(documentType)
        parcel.writeParcelable(subject, flags)
        parcel.writeInt(layers.size)
        layers.forEach {
            parcel.writeInt(it.position)
            parcel.writeInt(it.type)
            parcel.writeLong(it.startTime)
            parcel.writeLong(it.duration)
        }
        parcel.writeString(note)
        parcel.writeTypedList(attachments)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TaskQueue> = object : Parcelable.Creator<TaskQueue> {
            override fun createFromParcel(source: Parcel): TaskQueue = TaskQueue(source)

            override fun newArray(size: Int): Array<TaskQueue?> = arrayOfNulls(size)
        }
    }
}

/**
 * One recorded take of a TaskQueue: its place in the order, how it joins the earlier takes
 * (type), where it starts and how long it is in milliseconds (-1 while unknown).
 */
class Layer(
    var position: Int = 0,
    var type: Int = 0,
    var startTime: Long = 0,
    var duration: Long = -1
) : RealmObject()
