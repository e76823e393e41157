package com.garmevex.dictate.subject.adapter

/**
 * One remembered-subject suggestion: name is the text shown and matched (the subject's full name
 * or its id, by SubjectType), subject the remembered subject that fills the form.
 */
class Subject(
    val name: String,
    val subject: com.garmevex.dictate.rules.domain.model.Subject
)

/**
 * The suggestions for the given subjects, keyed by their name or their id; a subject whose key is
 * blank, or repeats an earlier one, gives none.
 */
fun filterSubjects(
    subjects: List<com.garmevex.dictate.rules.domain.model.Subject>,
    subjectType: SubjectType
): List<Subject> = subjects
    .map { Subject(if (subjectType == SubjectType.FULL_NAME) it.name else it.visitorId, it) }
    .filter { it.name.isNotBlank() }
    .distinctBy { it.name }
