/*
 * Immutable value pair of base and directed names, compared by value.
 */
package com.almworks.structure.gantt.config

import com.atlassian.annotations.PublicApi

@PublicApi
data class LinkName(val base: String, val directed: String)
