package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.aggregateProviders
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.jira.user.util.UserManager

/**
 * Makes a gantt's assignment provider: each row's resource is read by the `resourcesSpec` of the slice that takes
 * the row (issue rows from the issue index, other rows through the attribute service), one resource a row at 100%.
 */
class JiraAssignmentProviderFactory(
  private val indexReaderFactory: AssignmentIndexReaderFactory,
  private val rowManager: RowManager,
  private val luceneHelper: StructureLuceneHelper,
  private val attributeService: StructureAttributeService,
  private val userManager: UserManager
) {
  fun createAssignmentProvider(gantt: Gantt, forestSpec: ForestSpec, itemIdResolver: GanttItemIdResolver,
                               config: Config<*>): GanttAssignmentProvider {
    // Built on each call, because it is bound to this gantt's forest spec.
    val valueProviderFactory = ResourceValueProviderFactory(indexReaderFactory, rowManager, luceneHelper, forestSpec,
      attributeService, userManager)
    // One string provider per slice of the config, combined so that each row is read by the
    // provider of the slice that takes it.
    return SingleAssignmentProvider(itemIdResolver, config.aggregateProviders { valueProviderFactory.getStringResourceProvider(it) })
  }
}
