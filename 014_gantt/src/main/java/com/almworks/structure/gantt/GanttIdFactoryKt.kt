/*
 * Item type string for link-type items, exposed as public API.
 */
package com.almworks.structure.gantt

import com.atlassian.annotations.PublicApi

@PublicApi
const val ITEM_TYPE_LINK = "com.almworks.jira.structure:link-type"
