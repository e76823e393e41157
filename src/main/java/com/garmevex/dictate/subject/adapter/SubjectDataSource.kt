package com.garmevex.dictate.subject.adapter

import com.garmevex.dictate.rules.domain.model.Subject

/**
 * The remembered subjects RememberSubjectAdapter suggests.
 */
interface SubjectDataSource {

    fun getSubjects(): List<Subject>
}
