/*
 * Collects note groups in the order they are added and applies an optional overall cap on how many
 * notes are returned. A null limit means there is no cap.
 */
package com.almworks.jira.structure.itemproperty.note

class NoteSearchResults(limit: Int?) {
    private val groupList = ArrayList<NoteSearchGroup>()
    private var remainingLimit: Int? = limit

    fun getGroups(): List<NoteSearchGroup> = groupList

    fun addSearchGroup(notes: Set<Note>, title: String? = null) {
        if (isLimitExceeded()) {
            return
        }
        remainingLimit?.let {
            if (it > 0) {
                groupList.add(
                    NoteSearchGroup(
                        notes.take(it),
                        title
                    )
                )
            }
            // The full group size is subtracted, not the number kept. With limit 5, a group of 3
            // leaves 2. A following group of 4 keeps 2 and leaves -2, so every later group is
            // dropped.
            remainingLimit = remainingLimit!! - notes.size
        } ?: run {
            groupList.add(NoteSearchGroup(notes.toList(), title))
        }
    }

    /**
     * A count of exactly 0 is not exceeded, so the next group adds nothing but still lowers the
     * count.
     */
    fun isLimitExceeded(): Boolean {
        if (remainingLimit != null) {
            if (remainingLimit!! < 0) {
                return true;
            }
        }
        return false;
    }


    data class NoteSearchGroup(val notes: List<Note>, val title: String?)
}
