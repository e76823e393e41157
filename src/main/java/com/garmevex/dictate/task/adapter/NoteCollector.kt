package com.garmevex.dictate.task.adapter

import com.garmevex.dictate.rules.domain.model.TaskNote

/**
 * The notes NoteAdapter shows, and the resend of a note that was not sent.
 */
interface NoteCollector {

    fun getNoteCount(): Int

    fun getNote(pos: Int): TaskNote?

    fun resendNote(pos: Int)
}
