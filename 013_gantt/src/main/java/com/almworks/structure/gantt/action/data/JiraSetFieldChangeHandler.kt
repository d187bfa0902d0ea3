/*
 * Sets a Jira issue field from a Gantt attribute by filling in the hooks of the shared Jira
 * set-field handler. readValue turns a row's current attribute value into the string form the
 * field takes. extractParams unpacks a change into ChangeParams. createRevertChange rebuilds a
 * change around an old value.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.attributes.FieldScreenValidator
import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.estimate.converter.TextFieldDurationConverter
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.jira.bc.issue.IssueService
import java.time.Duration
import kotlin.reflect.KClass

class JiraSetFieldChangeHandler(rowManager: RowManager,
                                issueService: IssueService,
                                fieldScreenValidator: FieldScreenValidator,
                                itemResolver: ItemResolver,
                                issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
                                eventBridge: IssueEventBridge,
                                ganttManager: GanttManager,
                                ganttDarkFeatures: GanttDarkFeatures,
                                durationHelper: GanttDurationHelper,
                                private val utilityService: ResourceUtilityService,
                                private val doubleConverter: DoubleConverter) :
    AbstractJiraSetFieldChangeHandler<SetJiraFieldChange>(rowManager, issueService, fieldScreenValidator,
      itemResolver, issueFieldAttributeRegistry, eventBridge, ganttManager, ganttDarkFeatures) {

  override val changeType: KClass<SetJiraFieldChange> = SetJiraFieldChange::class
  /**
   * Built once per handler around the injected duration helper and reused for every duration read.
   */
  private val textDurationConverter = TextFieldDurationConverter(durationHelper)

  override fun readValue(rowId: Long, spec: AttributeSpec<*>, context: AttributeChangeContext<AppliedEffectBatch>): String? {
    val fieldType = utilityService.getFieldType(spec)
    val attributeProvider = context.attributeValuesProvider
    // Branches are checked in order, so an option field takes the option path whatever its format.
    // Other fields are chosen by format, falling back to plain text.
    return when {
      fieldType == "option" -> {
        // Option fields are read as text, then mapped to an option id through the utility service,
        // and that id is returned as a string.
        val value = attributeProvider.get(rowId, spec.`as`(ValueFormat.TEXT)) as String?
        utilityService.resolveOptionId(value, spec).toString()
      }
      // A null number reaches the converter as null. Non-null numbers, integral or not, are
      // widened to Double first.
      spec.format == ValueFormat.NUMBER -> doubleConverter.getString((attributeProvider.get(rowId, spec.`as`(ValueFormat.NUMBER)) as Number?)?.toDouble())
      spec.format == ValueFormat.DURATION -> {
        // Durations arrive as milliseconds. For example, 5400000 becomes a 90-minute Duration
        // before the text converter formats it, while null yields null.
        val duration = attributeProvider.get(rowId, spec.`as`(ValueFormat.DURATION)) as Long?
        duration?.let { textDurationConverter.toFieldValue(Duration.ofMillis(it)) }
      }
      else -> attributeProvider.get(rowId, spec.`as`(ValueFormat.TEXT)) as String?
    }
  }

  override fun extractParams(change: SetJiraFieldChange): ChangeParams
      = ChangeParams(change.rowId, change.spec, change.value, change.ganttAttribute)

  /**
   * Copies everything but the value, so the revert targets the same row, spec and Gantt attribute.
   */
  override fun createRevertChange(change: SetJiraFieldChange, oldValue: String?): SetJiraFieldChange
      = change.copy(value = oldValue)
}
