/*
 * Finds notes whose names match a search term and arranges them into prioritized groups for one
 * structure. search first gathers every matching note, meaning the default note plus the
 * unarchived stored notes, into a map keyed by id. It then moves notes out of that map group by
 * group: the entry with id "notes" first, then notes used as property names in the given
 * structure, then notes used in any other viewable structure or whose permission scheme grants
 * view. Removing each note from the shared map as it is placed keeps it in one group only. The
 * titled groups are TreeSets ordered by NoteComparator.
 */
package com.almworks.jira.structure.itemproperty.note

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager
import com.almworks.jira.structure.permissionscheme.PermissionSchemeManager
import com.almworks.jira.structure.util.NameSearcher
import com.atlassian.jira.util.Consumer
import com.atlassian.jira.util.I18nHelper
import java.util.Comparator
import java.util.TreeSet

class NoteSearcher(
    private val storedNoteManager: StoredNoteManager,
    private val itemPropertyManager: StructureItemPropertyManager,
    private val structureManager: StructureManager,
    private val i18nHelper: I18nHelper,
    private val permissionSchemeManager: PermissionSchemeManager
) {

    @JvmOverloads
    fun search(term: String, structureId: Long, limit: Int? = null): NoteSearchResults {
        val result = NoteSearchResults(limit)

        val filteredNotes = filterNotesByTerm(term)

        if (filteredNotes.isEmpty()) {
            return result
        }
        // Keyed by note id because property names are matched against these ids. The collectors
        // below look up entries here and remove them.
        val filteredNotesMap = filteredNotes.associateBy { it.id }.toMutableMap()

        if (filteredNotesMap.containsKey("notes")) {
            result.addSearchGroup(setOf(filteredNotesMap.remove("notes")!!))
        }

        val usedInStructureNotes = makeNoteSet()
        collectUsedInStructureNotes(structureId, filteredNotesMap) { usedInStructureNotes.add(it) }
        if (usedInStructureNotes.isNotEmpty()) {
            val title = i18nHelper.getText("s.w.notes.note.search.used-notes")
            result.addSearchGroup(usedInStructureNotes, title)
        }
        // Once the cap is passed, the other group would be dropped anyway, so the full property
        // stream is not scanned.
        if (!result.isLimitExceeded()) {
            val otherNotes = makeNoteSet()
            collectOtherUsedNotes(filteredNotesMap) { otherNotes.add(it) }
            collectOtherAvailableNotes(filteredNotesMap) { otherNotes.add(it) }
            if (otherNotes.isNotEmpty()) {
                val title = i18nHelper.getText("s.w.notes.note.search.other-notes")
                result.addSearchGroup(otherNotes, title)
            }
        }

        return result
    }

    private fun filterNotesByTerm(term: String): MutableList<Note> {
        val filteredNotes = mutableListOf<Note>()
        val ns = NameSearcher(term)
        forEachNote {
            // An empty term matches every note.
            if (term.isEmpty() || ns.matches(it.name)) {
                filteredNotes.add(it)
            }
        }
        return filteredNotes
    }

    // Top priority: used in structure and available for user
    private fun collectUsedInStructureNotes(
        structureId: Long,
        filteredNotesMap: MutableMap<String, Note>,
        collector: Consumer<Note>
    ) {

        if (!structureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
            return
        }

        val allProperties = itemPropertyManager.getAllProperties(structureId)
        // filter and map build whole lists before forEach runs, so a note set on several items
        // appears several times. The TreeSet keeps one copy, and the repeated remove calls change
        // nothing.
        allProperties.filter {
            filteredNotesMap.containsKey(it.key.propertyName)
        }.map { filteredNotesMap[it.key.propertyName] }.filterNotNull().forEach {
            collector.consume(it)
            filteredNotesMap.remove(it.id)
        }
    }

    private fun collectOtherUsedNotes(filteredNotesMap: MutableMap<String, Note>, collector: Consumer<Note>) {
        // Streams properties of every structure. A note is taken at its first use in a structure
        // the user can view and is then removed, so later properties with the same name fall into
        // the first branch.
        itemPropertyManager.streamProperties { pk, _ ->
            when {
                !filteredNotesMap.containsKey(pk.propertyName) -> {}
                structureManager.isAccessible(pk.structureId, PermissionLevel.VIEW) -> {
                    collector.consume(filteredNotesMap[pk.propertyName]!!)
                    filteredNotesMap.remove(pk.propertyName)
                }
                else -> {}
            }
        }
    }

    private fun collectOtherAvailableNotes(filteredNotesMap: MutableMap<String, Note>, collector: Consumer<Note>) {
        // Runs after collectOtherUsedNotes, so only notes not used in any viewable structure
        // remain here. They are kept if the user passes the view check on their permission scheme.
        filteredNotesMap.values.filter { permissionSchemeManager.hasViewPermission(it.permissionSchemeSpec) }.forEach {
            collector.consume(it)
        }
    }

    private fun forEachNote(consumer: (Note) -> Unit) {
        consumer(Notes.getDefaultNote(i18nHelper))
        storedNoteManager.streamUnarchivedNotes {
            consumer(it)
        }
    }

    private fun makeNoteSet() = TreeSet<Note>(NoteComparator())

    class NoteComparator : Comparator<Note> {
        override fun compare(n1: Note, n2: Note): Int {
            // Equal notes compare as 0. Otherwise notes are ordered by name, and id breaks ties so
            // that distinct notes sharing a name both stay in a TreeSet.
            if (n1 == n2) {
                return 0
            }
            val nameComparison = compareBy<Note> { it.name }.compare(n1, n2)
            return if (nameComparison != 0) nameComparison else n1.id.compareTo(n2.id)
        }
    }

}
