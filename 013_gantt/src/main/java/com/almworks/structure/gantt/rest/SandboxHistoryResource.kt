package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.action.data.LevelingChangeType
import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange
import com.almworks.structure.gantt.rest.data.sandbox.history.RestHistoryChange
import com.almworks.structure.gantt.util.getTextWithQuantity
import com.atlassian.jira.util.I18nHelper

/**
 * Builds one history line listing discarded, cleared and updated counts, joined by commas, inside
 * a message chosen by the change type.
 */
internal fun ResourceLevelingDataChange.Store.toRest(i18n: I18nHelper): RestHistoryChange {
    val i18nKeyPrefix = "s.gantt.sandbox.history.dialog.leveling"
    val contents = mutableListOf<String>().apply {
        if (remove.isNotEmpty()) {
            add(i18n.getTextWithQuantity(
                    "$i18nKeyPrefix.change-discarded",
                    remove.size
            ))
        }
        if (clear.isNotEmpty()) {
            add(i18n.getTextWithQuantity("$i18nKeyPrefix.change-cleared", clear.size))
        }
        if (update.isNotEmpty()) {
            add(i18n.getTextWithQuantity("$i18nKeyPrefix.change-updated", update.size))
        }
        // Adds a single empty-change text so the joined contents are never blank.
        if (isEmpty()) {
            add(i18n.getText("$i18nKeyPrefix.change-empty"))
        }
    }
    val contentsString = contents.joinToString(", ")
    val typeString = when (type) {
        LevelingChangeType.APPLY -> "applied"
        LevelingChangeType.CLEAR -> "cleared"
        LevelingChangeType.RESTORE -> "restored"
    }
    // The plus signs are part of the key text itself, so the key ends with "+applied+",
    // "+cleared+" or "+restored+".
    return RestHistoryChange.Leveling(i18n.getText(
            "$i18nKeyPrefix.+$typeString+",
            contentsString
    ))
}
