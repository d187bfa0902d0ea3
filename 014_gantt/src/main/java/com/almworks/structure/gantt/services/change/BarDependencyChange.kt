/*
 * Represents adding, removing or editing a dependency between two bars as an old and new
 * BarDependency pair, where null on one side means the dependency did not exist. inverse swaps the
 * pair, so creation and removal undo each other. getDescription classifies the edit and builds a
 * localized message from the rows and types of both sides.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi
import com.google.common.collect.ImmutableList

@PublicApi
class BarDependencyChange(val oldValue: BarDependency?, val newValue: BarDependency?) : GanttChange {
  override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? =
      visitor.visitDependencyChange(this)

  override fun inverse(): BarDependencyChange = BarDependencyChange(newValue, oldValue)

  override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
    val operation = getOperation()
    val details = getRowDescription(newValue, rowDescriptionProvider, i18n) +
        getRowDescription(oldValue, rowDescriptionProvider, i18n)
    // The arguments list the new dependency's three strings before the old one's. A creation
    // passes three arguments from newValue, a removal three from oldValue, and an edit six.
    return i18n.getText("s.gantt.change.dependency.+${operation.i18nSuffix}", *details.toTypedArray())
  }

  /**
   * Order matters: the null checks come first so that later branches can read type safely, and a
   * change to both lag and type is caught before the single-cause branches. If nothing relevant
   * differs, the result falls back to CHANGED.
   */
  private fun getOperation(): DependencyUpdateOperation =
      when {
        newValue == null -> DependencyUpdateOperation.REMOVED
        oldValue == null -> DependencyUpdateOperation.CREATED
        isLagTimeDifferent() && newValue.type != oldValue.type -> DependencyUpdateOperation.CHANGED
        isLagTimeDifferent() -> DependencyUpdateOperation.CHANGED_LEAD_LAG_TIME
        newValue.type != oldValue.type -> DependencyUpdateOperation.CHANGED_TYPE
        else -> DependencyUpdateOperation.CHANGED
      }

  /**
   * Lag times are compared only when the old value is not the default. Two defaults never differ,
   * whatever their stored lagTime. A switch between default and explicit always counts as a
   * difference. Missing either side gives false.
   */
  fun isLagTimeDifferent() =
      when {
        oldValue != null && newValue != null ->
          oldValue.isDefaultLagTime != newValue.isDefaultLagTime ||
              (!oldValue.isDefaultLagTime && oldValue.lagTime != newValue.lagTime)
        else -> false
      }

  @PublicApi
  enum class DependencyUpdateOperation(val i18nSuffix: String) {
    CREATED("created"),
    REMOVED("removed"),
    CHANGED_TYPE("changedType"),
    CHANGED_LEAD_LAG_TIME("changedLeadLagTime"),
    CHANGED("changed")
  }

  companion object {
    private fun getRowDescription(dependency: BarDependency?, rowDescriptionProvider: RowDescriptionProvider, i18n: I18n): List<String> =
        dependency
            .let { dep ->
              if (dep != null)
                // Returns source row, target row and localized type name, in that order, or an
                // empty list for null.
                ImmutableList.of(
                    rowDescriptionProvider.getDescription(dep.sourceRow),
                    rowDescriptionProvider.getDescription(dep.targetRow),
                    i18n.getText("s.gantt.dependency.type.+${dep.type.id}")
                )
              else
                emptyList<String>()
            }
  }
}
