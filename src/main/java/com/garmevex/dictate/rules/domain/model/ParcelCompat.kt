package com.garmevex.dictate.rules.domain.model

import android.os.Parcel
import java.util.Date

/** A Boolean kept as an int, which every API level reads back. */
fun Parcel.readCompatBoolean(): Boolean = readInt() != 0

fun Parcel.writeCompatBoolean(value: Boolean) = writeInt(if (value) 1 else 0)

internal fun Parcel.readCompatDate(): Date? = readLong().let { if (it == -1L) null else Date(it) }

internal fun Parcel.writeCompatDate(value: Date?) = writeLong(value?.time ?: -1L)
