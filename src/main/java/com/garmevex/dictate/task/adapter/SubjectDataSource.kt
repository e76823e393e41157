package com.garmevex.dictate.task.adapter

import com.garmevex.dictate.rules.domain.model.Subject

/**
 * The schedule and search lists SubjectListAdapter shows.
 */
interface SubjectDataSource {

    fun getSubjectCount(listType: SubjectListType): Int

    fun getSubject(listType: SubjectListType, position: Int): Subject?

    /**
     * True while more search results are to be loaded; the search list then ends with a filler
     * row.
     */
    fun isSearching(): Boolean
}
