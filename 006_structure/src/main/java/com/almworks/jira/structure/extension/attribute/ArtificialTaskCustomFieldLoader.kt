/*
 * Loads an attribute for artificial-type generic items: it fetches the task's field values,
 * extracts the entry for the spec's "fieldId" parameter, then maps it into the result. An optional
 * trail function turns the raw value into a trail entry and adds the TRAIL dependency.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.generic.GenericItem
import com.almworks.jira.structure.art.ArtificialTaskManager
import com.almworks.jira.structure.art.ArtificialTaskValues
import java.util.function.Function

class ArtificialTaskCustomFieldLoader<T, R> (
  spec: AttributeSpec<R>,
  private val artificialTaskManager: ArtificialTaskManager,
  private val getValue: ArtificialTaskValues.(Long) -> T,
  private val mapValue: Function<T?, R?>,
  private val trailFunction: Function<T?, ItemIdentity?>?
) : ItemClassAttributeLoader<GenericItem, R>(spec,
  GenericItem::class.java,
  *arrayOf("com.almworks.jira.structure:type-artificial")) {

  /**
   * Read once from the spec's params when the loader is built, so every item looks up the same
   * field.
   */
  private val fieldId = spec.params.getLong("fieldId")

  override fun getValue(item: GenericItem, ctx: ItemAttributeContext): AttributeValue<R> {
    val id = ctx.itemId.longId
    val fields = artificialTaskManager.getTask(id).fields
    // Calls the constructor's extractor function, not this overriding method, with the task's
    // field values as its receiver.
    val value = getValue.invoke(fields, fieldId)
    // A trail is recorded only when a trail function exists and returns a non-null identity.
    trailFunction?.apply(value)?.let { ctx.addTrail(it) }
    // A null mapped result gives an empty attribute value.
    return AttributeValue.ofNullable(mapValue.apply(value))
  }

  /**
   * Adds TRAIL only when a trail function is set, treating a null superclass set as empty.
   */
  override fun getContextDependencies(): Set<AttributeContextDependency> =
    super.getContextDependencies().orEmpty() + if (trailFunction != null) setOf(AttributeContextDependency.TRAIL) else emptySet()
}
