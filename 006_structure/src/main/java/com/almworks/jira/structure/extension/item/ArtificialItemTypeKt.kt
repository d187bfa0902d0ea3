/*
 * Reads an artificial task's project and issue type ids from its generic item parameters.
 */
@file:JvmName("ArtificialItemTypeKt")

package com.almworks.jira.structure.extension.item

import com.almworks.jira.structure.api.item.generic.GenericItem
import com.almworks.jira.structure.api.util.StructureUtil

const val ARTIFICIAL_PROJECTID = "project"
const val ARTIFICIAL_ISSUETYPE = "issueType"

/**
 * A zero or negative id becomes null, just like a missing parameter.
 */
fun GenericItem.artificialProjectId(): Long? =
  StructureUtil.getSingleParameterLong(parameters, ARTIFICIAL_PROJECTID)?.takeIf { it > 0 }

fun GenericItem.issueTypeId(): Long? =
  StructureUtil.getSingleParameterLong(parameters, ARTIFICIAL_ISSUETYPE)?.takeIf { it > 0 }
