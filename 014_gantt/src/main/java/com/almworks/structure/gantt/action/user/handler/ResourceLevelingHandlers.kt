/*
 * Parses resource strings into item identities in their original order. Each ParseException goes
 * to the callback and its entry is skipped.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.ItemIdentity
import java.text.ParseException

fun parseResources(resources: List<String>, onException: (ParseException) -> Unit): List<ItemIdentity> =
    resources.mapNotNull {
        try {
            ItemIdentity.parse(it)
        } catch (e: ParseException) {
            onException(e)
            null
        }
    }
