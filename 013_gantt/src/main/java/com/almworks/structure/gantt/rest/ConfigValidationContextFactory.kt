/*
 * Builds ConfigValidator instances from the injected Jira and plugin services.
 * newValidationContext passes them in the validator's constructor order, with
 * issueFieldAttributeRegistry filling the AttributeSpecValidator slot and issueLinkTypeManager
 * used for the validator's link-type snapshot.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.calendar.WorkCalendarManager
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.safe.SafePIManager
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.jira.config.IssueTypeManager
import com.atlassian.jira.issue.customfields.converters.DoubleConverter
import com.atlassian.jira.issue.link.IssueLinkTypeManager
import com.atlassian.jira.jql.parser.JqlQueryParser
import com.atlassian.jira.util.I18nHelper

class ConfigValidationContextFactory(
  private val helper: StructurePluginHelper,
  private val issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
  private val doubleConverter: DoubleConverter,
  private val workCalendarManager: WorkCalendarManager,
  private val jqlQueryParser: JqlQueryParser,
  private val i18n: I18nHelper,
  private val issueTypeManager: IssueTypeManager,
  private val issueLinkTypeManager: IssueLinkTypeManager,
  private val ganttIdFactory: GanttIdFactory,
  private val piManager: SafePIManager,
  private val jiraAgile: GreenHopperIntegration,
  private val darkFeatures: GanttDarkFeatures
) {
  /**
   * Returns a new validator on every call. A validator keeps its errors map and section stack from
   * one check to the next, so each validation run needs its own instance to keep results from
   * mixing.
   */
  fun newValidationContext(): ConfigValidator =
    ConfigValidator(
      helper,
      issueFieldAttributeRegistry,
      jqlQueryParser,
      i18n,
      issueTypeManager,
      issueLinkTypeManager,
      workCalendarManager,
      doubleConverter,
      ganttIdFactory,
      piManager,
      jiraAgile,
      darkFeatures
    )
}
