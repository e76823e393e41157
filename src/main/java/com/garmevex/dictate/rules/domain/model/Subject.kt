/*
 * A subject is stored in Realm and can also travel in a Parcel: writeToParcel writes its seventeen
 * fields in declaration order, and the private constructor, reached through CREATOR, reads them
 * back in that same order. Booleans travel as ints through the compat helpers. The two methods
 * must stay in step, because a Parcel keeps no field names and one added or moved field shifts
 * every later read.
 */
package com.garmevex.dictate.rules.domain.model

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject

/** The patient (medical mode) or client a dictation is about. */
data class Subject(
    var name: String = "",
    var alternativeId: String = "",
    var imgPath: String = "",
    var visitorId: String = "",
    var birth: String = "",
    var protocolLocalID: String = "",
    var protocolID: String = "",
    var protocolInfo: String? = null,
    var age: String = "",
    var sex: String = "",
    var anonymised: Boolean = false,
    var interpreterLocalID: String = "",
    var middleName: String? = null,
    var lastName: String? = null,
    var admitDate: String? = null,
    var patientStatus: String? = null,
    var alreadyInUse: Boolean = false
) : RealmObject(), Parcelable {

    /** A subject read from a scanned QR or bar code: the code is its id. */
    constructor(visitorId: String) : this(name = "", visitorId = visitorId)

    /**
     * Each read matches a write in writeToParcel. A null string comes back as "" for the non-null
     * fields, while protocolInfo, middleName, lastName, admitDate and patientStatus keep null.
     */
    private constructor(parcel: Parcel) : this(
        name = parcel.readString() ?: "",
        alternativeId = parcel.readString() ?: "",
        imgPath = parcel.readString() ?: "",
        visitorId = parcel.readString() ?: "",
        birth = parcel.readString() ?: "",
        protocolLocalID = parcel.readString() ?: "",
        protocolID = parcel.readString() ?: "",
        protocolInfo = parcel.readString(),
        age = parcel.readString() ?: "",
        sex = parcel.readString() ?: "",
        anonymised = parcel.readCompatBoolean(),
        interpreterLocalID = parcel.readString() ?: "",
        middleName = parcel.readString(),
        lastName = parcel.readString(),
        admitDate = parcel.readString(),
        patientStatus = parcel.readString(),
        alreadyInUse = parcel.readCompatBoolean()
    )

    /**
     * The order of these writes is the format: adding a field here also needs a read at the same
     * place in the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(alternativeId)
        parcel.writeString(imgPath)
        parcel.writeString(visitorId)
        parcel.writeString(birth)
        parcel.writeString(protocolLocalID)
        parcel.writeString(protocolID)
        parcel.writeString(protocolInfo)
        parcel.writeString(age)
        parcel.writeString(sex)
        parcel.writeCompatBoolean(anonymised)
        parcel.writeString(interpreterLocalID)
        parcel.writeString(middleName)
        parcel.writeString(lastName)
        parcel.writeString(admitDate)
        parcel.writeString(patientStatus)
        parcel.writeCompatBoolean(alreadyInUse)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Subject> = object : Parcelable.Creator<Subject> {
            override fun createFromParcel(source: Parcel): Subject = Subject(source)

            // The array starts filled with nulls, of the size asked for.
            override fun newArray(size: Int): Array<Subject?> = arrayOfNulls(size)
        }
    }
}
