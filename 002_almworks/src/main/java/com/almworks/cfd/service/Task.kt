/*
 * Identity, display key and team shared by delivery items.
 */
package com.almworks.cfd.service

import com.almworks.jira.structure.api.item.ItemIdentity

interface Task {
    val id: ItemIdentity

    val friendlyId: String

    val teamId: String
}
