package com.garmevex.dictate.rules.domain.repository

import com.garmevex.dictate.rules.domain.model.Subject
import io.realm.Realm
import javax.inject.Inject

/** The custom subjects the user entered last, kept on this device. */
class RememberSubjectsRepository @Inject constructor() {

    /** The remembered subjects, the last entered first. */
    fun loadLastSubjects(): List<Subject> {
        val realm = Realm.getDefaultInstance()
        try {
            return realm.copyFromRealm(realm.where(Subject::class.java).findAll()).reversed()
        } finally {
            realm.close()
        }
    }

    /**
     * Keeps subject as the last entered: an earlier one with the same name and id gives way to it,
     * and past MAX_SUBJECTS the oldest is forgotten.
     */
    fun remember(subject: Subject) {
        Realm.getDefaultInstance().apply {
            executeTransaction { realm ->
                realm.where(Subject::class.java)
                    .equalTo("name", subject.name)
                    .equalTo("visitorId", subject.visitorId)
                    .findAll()
                    .forEach { realm.remove(it) }
                realm.copyToRealm(subject.copy())
                realm.where(Subject::class.java).findAll().dropLast(MAX_SUBJECTS).forEach { realm.remove(it) }
            }
            close()
        }
    }

    companion object {
        const val MAX_SUBJECTS = 10
    }
}
