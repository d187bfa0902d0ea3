/*
 * Looks up a value by attribute spec; the result may be null.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.attribute.AttributeSpec

interface AttributeProvider {
  operator fun <T : Any?> get(spec: AttributeSpec<T>): T?
}
