/*
 * A function object that, given a saved column list, returns that list's columns with no filtering
 * or ordering of its own.
 */
package com.almworks.jira.structure.extension.template

import com.almworks.jira.structure.savedcolumn.SavedColumn
import com.almworks.jira.structure.savedcolumn.SavedColumnList

internal object PersonalBacklogTemplateFormulaBundledColumnsClosure : (SavedColumnList) -> List<SavedColumn> {
  override fun invoke(it: SavedColumnList): List<SavedColumn> = it.columns
}
