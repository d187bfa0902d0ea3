/*
 * Computes two Structure attributes for Jira issues: the history of a field's values as a list of
 * FieldChange entries, and the time an issue moved into a given status or status category.
 * createAttributeLoader picks a loader by the spec id. A transition-date loader declares the
 * status history as its dependency, and that history comes from FieldChangeLoader.
 * FieldChangeLoader turns change-history items into entries and puts an entry for the issue's
 * starting state in front. The transition-date loader then searches that list for the first or the
 * last entry whose status id is wanted.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader
import com.almworks.jira.structure.api.util.ConsiderateLogger
import com.almworks.jira.structure.api.util.StructureUtil
import com.atlassian.jira.config.StatusManager
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager
import com.atlassian.jira.issue.status.Status
import org.slf4j.LoggerFactory
import java.util.Locale
import java.util.stream.Stream
import kotlin.streams.toList

/**
 * StatusManager resolves status parameters while loaders are created, and ChangeHistoryManager is
 * read by the inner FieldChangeLoader when values load.
 */
class TransitionDateProvider(
        private val statusManager: StatusManager,
        private val changeHistoryManager: ChangeHistoryManager
) : AttributeLoaderProvider {
  companion object {
    private val logger = LoggerFactory.getLogger(TransitionDateProvider::class.java)!!
    private val considerateLogger = ConsiderateLogger(logger)

    private val TRANSITION_DATE_ID = "transition-date"
    private val STATUS_PARAM = "status"
    private val CATEGORY_PARAM = "category"
    private val TRANSITION_PARAM = "transition"
    private val TRANSITION_LATEST = "latest"
    private val TRANSITION_FIRST = "first"

    /**
     * Maps lowercase category aliases to Jira status category keys: flatMap turns each group into
     * alias-to-key pairs and toMap merges repeated aliases, so "In Progress" lowercased to "in
     * progress" maps to "indeterminate".
     */
    private val CATEGORY_NAME_MAP = listOf(
            "new" to listOf("todo", "to do", "new", "new"),
            "indeterminate" to listOf("in progress", "in_progress", "inprogress", "indeterminate"),
            "done" to listOf("complete", "done", "done"),
            "undefined" to listOf("undefined", "undefined")
    )
    .flatMap { pair -> pair.second.map { Pair(it, pair.first) } }
    .toMap()

    private val FIELD_CHANGE_LIST_ID = "field-change-list"
    private val FIELD_PARAM = "fieldId"
    private val CHANGE_HISTORY_FORMAT = ValueFormat(FIELD_CHANGE_LIST_ID, StructureUtil.listType<FieldChange>())
    /**
     * The dependency spec of every TransitionDateLoader; its id and format match the first branch
     * of createAttributeLoader, which serves it with the status field.
     */
    private val STATUS_HISTORY = AttributeSpecBuilder.create(FIELD_CHANGE_LIST_ID, CHANGE_HISTORY_FORMAT)
                                         .params().set(FIELD_PARAM, "status").build()
    /**
     * Supplies the starting value when an issue has no status change items, namely its current
     * status id.
     */
    private val statusSupplier: (Issue) -> String? = { issue -> issue.statusId }
  }

  override fun createAttributeLoader(attributeSpec: AttributeSpec<*>, context: AttributeProviderContext): AttributeLoader<*>? {
    when (attributeSpec.id) {
      FIELD_CHANGE_LIST_ID -> {
        // A field-change-list spec without a fieldId parameter gets no loader.
        val fieldId = attributeSpec.params.getString(FIELD_PARAM) ?: return null
        val spec = attributeSpec.`as`(CHANGE_HISTORY_FORMAT)
        return FieldChangeLoader(spec, fieldId, statusSupplier)
      }
      TRANSITION_DATE_ID -> {
        // true selects the first matching transition; a missing value or an unknown one (which is
        // logged) falls back to the latest.
        val transitionMode: Boolean = when (attributeSpec.params.getString(TRANSITION_PARAM)) {
          TRANSITION_LATEST -> false
          TRANSITION_FIRST -> true
          null -> false
          else -> {
            considerateLogger.warn(attributeSpec.toString(), "unknown parameter ${attributeSpec.params.getString(TRANSITION_PARAM)} for transition")
            false
          }
        }
        val statusQualifier: String? = attributeSpec.params.getString(STATUS_PARAM)
        // A status parameter takes precedence over a category; if the status can't be resolved no
        // loader is made, and the category is not tried.
        if (statusQualifier != null) {
          val statusId = statusQualifier.findStatusByQualifier() ?: return null
          val spec = attributeSpec.`as`(ValueFormat.TIME)
          return TransitionDateLoader(spec, hashSetOf(statusId), transitionMode)
        }

        val categoryName: String? = attributeSpec.params.getString(CATEGORY_PARAM)
        if (categoryName != null) {
          val statusIds = categoryName.findAllStatusesOfCategory() ?: return null
          val spec = attributeSpec.`as`(ValueFormat.TIME)
          return TransitionDateLoader(spec, statusIds, transitionMode)
        }

        // A transition-date spec with neither a status nor a category parameter gets no loader.
        return null
      }
    }

    return null
  }

  private fun String.findAllStatusesOfCategory(): Set<String>? {
    // An unknown alias yields null and no loader, while a known category that has no statuses
    // gives an empty set that matches nothing.
    val category = CATEGORY_NAME_MAP[this.lowercase(Locale.ROOT)] ?: return null
    return statusManager.statuses.filter { status -> status.statusCategory.key == category }.map { status -> status.id }.toHashSet()
  }

  private fun String.findStatusByQualifier(): String? {
    // looks the status up by id first, then by case-insensitive name
    val status : Status? = statusManager.getStatus(this) ?: statusManager.statuses.firstOrNull{ it.name?.equals(this, true) ?: false  }
    if (status == null) considerateLogger.info(this, "is an unknown status")
    return status?.id
  }

  internal inner class TransitionDateLoader(
          spec: AttributeSpec<Long?>,
          internal val statusIds: Set<String>,
          firstTransition: Boolean
  ) : AbstractDerivedAttributeLoader<Long?>(spec) {
    /**
     * Tests the new value of an entry, so the prepended starting entry can match too: an issue
     * created in the status matches at its creation time.
     */
    private val predicate = { change: FieldChange -> statusIds.contains(change.value) }
    /**
     * Both search in list order, find returning the earliest match and findLast the latest; for
     * [(open,100),(done,200),(open,300),(done,400)] and status done, first gives 200 and latest
     * gives 400.
     */
    private val searcher = if (firstTransition) Iterable<FieldChange>::find else Iterable<FieldChange>::findLast

    override fun getAttributeDependencies(): Set<AttributeSpec<*>>? {
      return setOf(STATUS_HISTORY)
    }

    override fun loadValue(context: DerivedAttributeContext): AttributeValue<Long?>? {
      val changes = context.getDependencyAttributeValue(STATUS_HISTORY)
      val value: List<FieldChange>? = changes.value
      // A missing history or no matching entry gives an empty value through ofNullable.
      return AttributeValue.ofNullable(value?.let { searcher(it, predicate)?.timestamp })
    }
  }

  internal inner class FieldChangeLoader(
          spec: AttributeSpec<List<FieldChange>?>,
          private val fieldId: String,
          private val currentValueSupplier: (Issue) -> String?
  ) : ItemClassAttributeLoader<Issue, List<FieldChange>?>(spec, Issue::class.java, "com.almworks.jira.structure:type-issue") {

    override fun getValue(issue: Issue, context: ItemAttributeContext): AttributeValue<List<FieldChange>?> {
      // If the manager returns no list, the attribute reports an error rather than an empty
      // history.
      val changes = changeHistoryManager.getChangeItemsForField(issue, fieldId) ?: return AttributeValue.error()

      // Only items of this field that have a creation time are kept, each becoming its new value
      // and creation time in milliseconds.
      val historyStream = changes
                               .stream()
                               .filter { item -> item.field == fieldId && item.created != null }
                               .map { changeItem -> FieldChange(changeItem.to, changeItem.created?.time ?: 0L) }

      @Suppress("IfThenToElvis")
      val initialValue = if (changes.isNotEmpty()) changes[0].from else currentValueSupplier(issue)

      val initialTime = issue.created?.time ?: 0L
      // The starting time is pulled back to the first change's time if that is earlier; for
      // example, created 500 and first change 400 give 400, so the starting entry never comes
      // after the first change.
      val correctedInitialTime = if(changes.isNotEmpty()) minOf(initialTime, changes[0].created?.time ?: 0L) else initialTime

      val historyStreamWithCreation = Stream.concat(Stream.of(FieldChange(initialValue, correctedInitialTime)), historyStream)
      val list = historyStreamWithCreation.toList()

      return if (list.isEmpty()) AttributeValue.undefined() else AttributeValue.of(list)
    }
  }

  /**
   * value is the field value after the change and timestamp the time in epoch milliseconds.
   */
  data class FieldChange (val value : String?, val timestamp : Long)
}
