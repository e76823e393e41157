package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.Subject
import com.garmevex.dictate.rules.domain.repository.RememberSubjectsRepository
import javax.inject.Inject

/**
 * The custom subjects entered last on this device, offered as suggestions when a subject is typed.
 */
class RememberSubjectsPresenter @Inject constructor(
    private val rememberSubjectsRepository: RememberSubjectsRepository
) {

    interface RememberSubjectView {
        fun ready(): Boolean
    }

    private var view: RememberSubjectView? = null

    fun attachView(view: RememberSubjectView) {
        this.view = view
    }

    /** Remembering is on in this build, like the feature flags. */
    fun rememberSubjectsEnabled(): Boolean = true

    /** The remembered subjects, the last entered first. */
    fun findLastSubjects(): List<Subject> = rememberSubjectsRepository.loadLastSubjects()
}
