/*
 * Defines two attribute specs: a text-valued "security" spec and a "status" spec carrying Jira
 * Status objects.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.atlassian.jira.issue.status.Status

internal val SECURITY_SPEC: AttributeSpec<String> = AttributeSpec<String>("security", ValueFormat.TEXT)
/**
 * Values keep the Status type through a custom format.
 */
internal val STATUS = AttributeSpec<Status>("status", ValueFormat("status", Status::class.java))
