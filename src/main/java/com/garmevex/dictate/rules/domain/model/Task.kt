/*
 * A task is stored in Realm and can also travel in a Parcel, with its nested objects flattened.
 * subject goes through its own Parcelable, audio travels only as its mp3 string, audioMeta as a
 * presence flag followed by its duration, and createdAt as epoch milliseconds with -1 for null.
 * Reads in the parcel constructor follow the writes one for one, so both methods must change
 * together.
 */
package com.garmevex.dictate.rules.domain.model

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * A dictation task: the recording the user sent (uuid) and the server's document of it (id).
 * playPauseStatus and uploadStatus hold the ordinals of PlayPauseStatus and UploadStatus; status
 * holds a TaskStatus value.
 */
class Task(
    @PrimaryKey
    var id: Int = 0,
    var uuid: String? = null,
    var status: String = "",
    var priority: Int = 0,
    var subject: Subject? = null,
    var audio: Audio? = null,
    var audioMeta: AudioMeta? = null,
    var createdAt: Date? = null,
    var hasNotes: Boolean = false,
    var hasAttachments: Boolean = false,
    var playPauseStatus: Int = 0,
    var uploadStatus: Int = 0,
    var uploadProgress: Int = 0
) : RealmObject(), Parcelable {

    /**
     * The audioMeta flag is read first, and a double follows only when the flag is 1. A null mp3
     * string gives no Audio at all.
     */
    private constructor(parcel: Parcel) : this(
        id = parcel.readInt(),
        uuid = parcel.readString(),
        status = parcel.readString() ?: "",
        priority = parcel.readInt(),
        subject = parcel.readParcelable(Subject::class.java.classLoader),
        audio = parcel.readString()?.let { Audio(it) },
        audioMeta = if (parcel.readCompatBoolean()) AudioMeta(parcel.readDouble()) else null,
        createdAt = parcel.readCompatDate(),
        hasNotes = parcel.readCompatBoolean(),
        hasAttachments = parcel.readCompatBoolean(),
        playPauseStatus = parcel.readInt(),
        uploadStatus = parcel.readInt(),
        uploadProgress = parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(uuid)
        parcel.writeString(status)
        parcel.writeInt(priority)
        // Subject's class loader is passed when reading this back, so that its CREATOR can be
        // found.
        parcel.writeParcelable(subject, flags)
        // Only the address is kept, so an Audio whose mp3 is null comes back as a null audio.
        parcel.writeString(audio?.mp3)
        // Example: a duration of 1500.0 is written as the int 1 followed by the double 1500.0; no
        // audioMeta is written as the int 0 alone.
        parcel.writeCompatBoolean(audioMeta != null)
        audioMeta?.let { parcel.writeDouble(it.duration) }
        // createdAt is written as a long, with null as -1.
        parcel.writeCompatDate(createdAt)
        parcel.writeCompatBoolean(hasNotes)
        parcel.writeCompatBoolean(hasAttachments)
        parcel.writeInt(playPauseStatus)
        parcel.writeInt(uploadStatus)
        parcel.writeInt(uploadProgress)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Task> = object : Parcelable.Creator<Task> {
            override fun createFromParcel(source: Parcel): Task = Task(source)

            override fun newArray(size: Int): Array<Task?> = arrayOfNulls(size)
        }
    }
}

/** Where a task's audio is played from: a server address, or a file path. */
class Audio(var mp3: String? = null) : RealmObject()

/** A task's audio length in milliseconds. */
class AudioMeta(var duration: Double = 0.0) : RealmObject()
