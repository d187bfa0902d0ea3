/*
 * Holds one line describing how a user change affects data, with an optional structure id and an
 * occurrence count defaulting to 1.
 */
package com.almworks.structure.gantt.user.anonymize

private const val DEFAULT_NUMBER_OF_OCCURRENCES: Long = 1L

data class GanttAnonymizeEntry(val i18nDescription: String, val structureId: Long? = null, val numberOfOccurrences: Long = DEFAULT_NUMBER_OF_OCCURRENCES) {
    constructor(i18nDescription: String) : this(i18nDescription, null, DEFAULT_NUMBER_OF_OCCURRENCES)

    constructor(i18nDescription: String, structureId: Long?) : this(i18nDescription, structureId, DEFAULT_NUMBER_OF_OCCURRENCES)
}
