/*
 * Holds shared constants and a helper that builds the message arguments for a dependency change.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.RowDescriptionProvider
import com.google.common.collect.ImmutableList

const val BACKLOG = 0L

const val I18N_DEPENDENCY_PREFIX = "s.gantt.change.dependency.+"
const val I18N_LINK_END_NOT_AVAILABLE = "s.gantt.change.dependency.linkEnd.notAvailable"

/**
 * Returns the source description, the target description and then the localized dependency type
 * name. A row without a description falls back to the not-available text, so the immutable list
 * gets no null element.
 */
internal fun getRowDescription(sourceRow: Long, targetRow: Long, type: BarDependency.Type,
                rowDescriptionProvider: RowDescriptionProvider, i18n: I18n): List<String> = ImmutableList.of(
        rowDescriptionProvider.getDescription(sourceRow) ?: i18n.getText(I18N_LINK_END_NOT_AVAILABLE),
        rowDescriptionProvider.getDescription(targetRow) ?: i18n.getText(I18N_LINK_END_NOT_AVAILABLE),
        i18n.getText("s.gantt.dependency.type.+" + type.id)
)
