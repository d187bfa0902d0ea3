package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.item.ItemIdentity

/**
 * An issue link type as the configuration validators know it: its identity and its name (the
 * name the validators' messages show).
 */
data class NamedLinkIdentity(val itemIdentity: ItemIdentity, val name: String)
