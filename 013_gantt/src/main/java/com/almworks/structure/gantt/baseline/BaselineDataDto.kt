/*
 * Polymorphic JSON base for baseline data: the "type" property selects "snapshot" or "jira-based",
 * and when it is absent snapshot data is assumed.
 */
package com.almworks.structure.gantt.baseline

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = SnapshotBaselineDataDto::class)
@JsonSubTypes(JsonSubTypes.Type(value = SnapshotBaselineDataDto::class, name = "snapshot"), JsonSubTypes.Type(value = JiraBasedBaselineDataDto::class, name = "jira-based"))
sealed class BaselineDataDto
