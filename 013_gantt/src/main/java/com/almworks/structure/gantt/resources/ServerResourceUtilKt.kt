/*
 * Turns stored text into a resource identity, preferring a Jira user found by key and otherwise
 * building a Gantt resource id.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.ServerGanttIdFactory
import com.almworks.structure.gantt.rest.RestResourceValidationSupport
import com.almworks.structure.gantt.rest.data.resources.ResourceRequestHelper
import com.atlassian.jira.user.util.UserManager

/**
 * Trims first, so " key1 " is looked up as "key1". A null value yields null.
 */
fun UserManager.toResource(value: String?) = value?.trim()?.let { resolveResourceItem(it) }

fun UserManager.resolveResourceItem(id: String): ItemIdentity? {
  if (id.isBlank()) {
    return null
  }

  val user = getUserByKey(id)
  if (user != null) {
    val userItem = CoreIdentities.user(user)
    if (userItem != null) return userItem
  }

  // Reached when no user has this key or the user has no identity. The raw text becomes a resource
  // id.
  return ServerGanttIdFactory.resource(id)
}

fun RestResourceValidationSupport.createResourceRequestHelper(i18n: I18n) = ResourceRequestHelper(
  i18n,
  { condition, error -> this.check(condition, error) },
  { condition, field, error -> this.checkFieldThrowing(condition, field, error) }
)
