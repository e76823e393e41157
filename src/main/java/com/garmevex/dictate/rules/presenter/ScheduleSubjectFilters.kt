package com.garmevex.dictate.rules.presenter

import java.util.Date

/**
 * What the schedule is filtered by: its day (null for today), its list type and its subject type
 * (null for any).
 */
class ScheduleSubjectFilters(
    var date: Date? = null,
    var listType: String? = null,
    var patientType: String? = null
)
