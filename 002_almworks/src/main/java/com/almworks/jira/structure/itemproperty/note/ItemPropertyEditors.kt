/*
 * Chooses the ItemPropertyEditor for an item property name: the built-in "notes" property shares
 * one editor, while "dc_note_" names are looked up through StoredNoteManager.
 */
package com.almworks.jira.structure.itemproperty.note

import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.itemproperty.ItemPropertyEditor
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager
import com.atlassian.jira.util.I18nHelper

open class ItemPropertyEditors(private val structureManager: StructureManager, private val itemPropertyManager: StructureItemPropertyManager,
  private val i18nHelper: I18nHelper, private val itemResolver: ItemResolver, private val storedNoteManager: StoredNoteManager) {
  private val defaultNoteEditor = NoteEditor(structureManager, itemPropertyManager, i18nHelper, itemResolver, "notes", false)

  fun getEditor(propertyName: String): ItemPropertyEditor? {
    if (propertyName == "notes")
      return defaultNoteEditor
    // A fresh editor is built on each call and carries the note's id and archived flag; unknown
    // notes and any other name yield null.
    if (propertyName.startsWith("dc_note_")) {
      val note = storedNoteManager.getNote(propertyName)
      if (note != null)
        return NoteEditor(structureManager, itemPropertyManager, i18nHelper, itemResolver, note.id, note.isArchived)
    }
    return null
  }
}
