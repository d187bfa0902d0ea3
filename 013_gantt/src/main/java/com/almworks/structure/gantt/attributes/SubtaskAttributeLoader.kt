/*
 * Declares the identifier and the Boolean-valued AttributeSpec for the subtask flag. @JvmField
 * exposes the spec to Java as a plain static field.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat

const val ISSUBTASK_ID = "gantt.isSubtask"
@JvmField
val ISSUBTASK_SPEC: AttributeSpec<Boolean> = AttributeSpec(ISSUBTASK_ID, ValueFormat.BOOLEAN)
