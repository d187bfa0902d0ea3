/*
 * Builds a personal backlog structure whose top level holds up to three memo rows, for issues
 * assigned to, reported by and watched by the current user, and then creates a default view with
 * the chosen columns. The wizard has a single own step, "__end", served by IssuesStep, which reads
 * the parameters nested under that key. configureNewStructure parses those parameters again, names
 * and saves the structure, builds the forest through createRows, writes it and calls createView.
 * The statuses and formulaBundledColumns maps are computed once at construction and drive both the
 * default column list and the column parameters.
 */
package com.almworks.jira.structure.extension.template

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl
import com.almworks.jira.structure.api.generator.GeneratorManager
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.permissions.CoreAppPermissions
import com.almworks.jira.structure.api.settings.StructurePage
import com.almworks.jira.structure.api.structure.Structure
import com.almworks.jira.structure.api.template.NewStructureTemplate
import com.almworks.jira.structure.api.template.NewStructureTemplateContext
import com.almworks.jira.structure.api.template.NewStructureTemplateStep
import com.almworks.jira.structure.api.template.StructureTemplateException
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.jira.structure.api.view.StructureViewBean
import com.almworks.jira.structure.api.view.StructureViewManager
import com.almworks.jira.structure.api.view.ViewSpecification
import com.almworks.jira.structure.extension.item.MemoItemType
import com.almworks.jira.structure.lifecycle.ExtensionService
import com.almworks.jira.structure.savedcolumn.BundledColumnSource
import com.almworks.jira.structure.savedcolumn.DecomposedColumnId
import com.almworks.jira.structure.savedcolumn.SavedColumn
import com.almworks.jira.structure.util.StructureNameValidator
import com.atlassian.jira.config.StatusManager
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.FieldException
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.util.SimpleErrorCollection
import java.util.function.Supplier

class PersonalBacklogTemplate(
  private val helper: StructurePluginHelper,
  private val fieldManager: FieldManager,
  private val extensionService: ExtensionService,
  private val forestService: ForestService,
  private val generatorManager: GeneratorManager,
  private val viewManager: StructureViewManager,
  statusManager: StatusManager,
  bundledColumnSource: BundledColumnSource
) : NewStructureTemplate {

  /**
   * Maps status name to id, keeping only names that appear in STATUSES_TO_PERCENTS; it is read
   * once, so statuses added later are not seen by this instance, and for duplicate names the last
   * status wins.
   */
  private val statuses: Map<String, String> = statusManager.statuses
    .filter { STATUSES_TO_PERCENTS.containsKey(it.name) }
    .associate { it.name to it.id }

  /**
   * Keys get a "bundled/" prefix so they match column ids submitted in that form, such as
   * UNRESOLVED_BLOCKERS_KEY; an id repeated across lists keeps the last column.
   */
  private val formulaBundledColumns: Map<String, SavedColumn> = bundledColumnSource.getColumnLists()
    .asSequence()
    .flatMap { it.columns }
    .associateBy { "bundled/${it.id}" }

  override fun isEnabled(): Boolean =
      helper.isAllowed(CoreAppPermissions.CONFIGURE_GENERATORS, StructureAuth.getUser())

  /**
   * With "__end" as the first step, IssuesStep is the only page; its getNextStep leads back to
   * "__start" or forward to "__create".
   */
  override fun getInitialStep(): String = "__end"

  @Throws(StructureTemplateException::class)
  override fun createStep(step: String, params: Map<String, Any>, context: NewStructureTemplateContext): NewStructureTemplateStep {
    // Only "__end" is known; any other step name is HTML-encoded before it goes into the error
    // text.
    when (step) {
      "__end" -> return IssuesStep(params)
      else -> throw StructureTemplateException(context.getText("s.tpl.error.unknown-step", context.htmlEncode(step)))
    }
  }

  @Throws(StructureTemplateException::class)
  override fun configureNewStructure(structure: Structure, allParams: Map<String, Any>) {
    try {
      val issuesStep = IssuesStep(allParams)
      val name = issuesStep.name
      // The structure is named and saved first; createView later reads structure.id for the
      // default-view binding.
      structure.setName(name)
      structure.saveChanges()

      // With assigned and watching selected, the forest is two top-level memo rows, each with an
      // inserter and a grouper as children.
      val builder = ItemForestBuilderImpl()
      if (issuesStep.assigned) {
        createRows("assignee = currentUser() and resolution is EMPTY", this::createAssignedMemo, this::createStatusGrouper, builder)
      }
      if (issuesStep.reporter) {
        createRows("reporter = currentUser() and resolution is EMPTY", this::createReporterMemo, this::createStatusGrouper, builder)
      }
      if (issuesStep.watching) {
        // When the reporter section is selected, reporters are excluded here so that issues already
        // shown in the reporter section do not appear twice.
        val excludeReporter = if (issuesStep.reporter) "and reporter != currentUser() " else ""
        // With reporter also selected this yields "watcher = currentUser() and reporter !=
        // currentUser() and resolution is EMPTY".
        createRows("watcher = currentUser() ${excludeReporter}and resolution is EMPTY",
            this::createWatchingMemo, this::createProjectGrouper, builder)
      }
      val forest = builder.build()
      TemplateUtil.writeToStructure(structure, forest, forestService)

      // An empty column list creates no view at all.
      createView(issuesStep.columnIds, structure.id, name)

    } catch (e: StructureException) {
      // Any StructureException from saving, generator creation or writing is rethrown as a
      // template exception, so partial work already saved stays.
      throw StructureTemplateException(e)
    }
  }

  /**
   * Each id is tested case-insensitively against the special keys first, then against the bundled
   * formula columns, then against summary and the aggregate time fields, and anything else becomes
   * a plain field column. Because LAST_COMMENT_KEY is "comment", the Jira comment field always
   * becomes a comment column. Progress and time-in-status columns are dropped silently when their
   * parameters are null.
   */
  private fun createView(cols: List<String>, structureId: Long, structureName: String) {
    if (cols.isEmpty()) return
    val viewBuilder = StructureViewBean.Builder()
    viewBuilder.setName("$structureName ${helper.i18n.getText("s.tpl.personal-backlog.view")}")
    val viewSpec = ViewSpecification.Builder()

    for (columnId in cols) {
      if (columnId.equals(COUNT_BY_LEAVES_KEY, ignoreCase = true)) {
        viewSpec.addColumn("attribute").setParameters(COUNT_BY_LEAVES_PARAMS)
      } else if (columnId.equals(LAST_COMMENT_KEY, ignoreCase = true)) {
        viewSpec.addColumn("comment")
      } else if (columnId.equals(PROGRESS_BY_STATUS_KEY, ignoreCase = true)) {
        val progressByStatusParams = progressByStatusParams
        if (progressByStatusParams != null) {
          viewSpec.addColumn("progress").setParameters(progressByStatusParams)
        }
      } else if (columnId.equals(TIME_IN_STATUS_KEY, ignoreCase = true)) {
        val timeInStatusParams = timeInStatusParams
        if (timeInStatusParams != null) {
          viewSpec.addColumn("timeinstatus").setParameters(timeInStatusParams)
        }
      } else if (formulaBundledColumns.containsKey(columnId)) {
        val column = formulaBundledColumns[columnId]!!
        val composedId = DecomposedColumnId.toString("bundled", column.id, false)
        viewSpec.addColumn("formula").apply {
          setName(column.name)
          setParameters(mapOf("savedColumn" to composedId))
        }
      } else if (columnId.equals("summary", ignoreCase = true)) {
        viewSpec.addMainColumn()
      } else if (columnId.equals("aggregatetimeoriginalestimate", ignoreCase = true)) {
        viewSpec.addTimeAggregateColumn("timeoriginalestimate")
      } else if (columnId.equals("aggregatetimeestimate", ignoreCase = true)) {
        viewSpec.addTimeAggregateColumn("timeestimate")
      } else if (columnId.equals("aggregatetimespent", ignoreCase = true)) {
        viewSpec.addTimeAggregateColumn("timespent")
      } else {
        viewSpec.addFieldColumn(columnId)
      }
    }

    viewBuilder.setSpecification(viewSpec)

    // The saved view's id is what gets made the default on the structure board page.
    val view = viewManager.createView().update(viewBuilder).saveChanges()
    viewManager.makeDefaultForStructure(view.id, structureId, StructurePage.STRUCTURE_BOARD)
  }

  /**
   * The memo goes at the current level, then the inserter and grouper become its children, and
   * prevLevel returns so the next section starts at the top level again. Each call creates new
   * generators through the suppliers.
   */
  private fun createRows(jql: String, memoCreator: Supplier<ItemIdentity>, grouperCreator: Supplier<Long>, builder: ItemForestBuilderImpl) {
    builder.nextRow(memoCreator.get())

    val inserter = ItemIdentity.longId("com.almworks.jira.structure:type-generator",
        createInserter(jql))

    val grouper = ItemIdentity.longId("com.almworks.jira.structure:type-generator",
        grouperCreator.get())

    builder.nextLevel().nextRow(inserter).nextRow(grouper).prevLevel()
  }

  /**
   * Null when no status named "In Progress" exists; otherwise, for a status id "3", statuses is
   * ["status:3"] with duration display.
   */
  private val timeInStatusParams: Map<String, Any>?
    get() = if (!statuses.containsKey(IN_PROGRESS)) {
      null
    } else mapOf("displayFormat" to mapOf("type" to "duration"),
        "statuses" to arrayOf("status:" + statuses[IN_PROGRESS]))

  /**
   * Needs at least two matching statuses. The local map re-keys by status id, and keys and
   * percents come from that same map, so positions line up; for Open with id "1" and Done with id
   * "6" this gives statuses ["1","6"] and percents [0,100].
   */
  private val progressByStatusParams: Map<String, Any>?
    get() = if (statuses.size < 2) {
      null
    } else {
      val statuses = statuses.entries.associate { it.value to STATUSES_TO_PERCENTS[it.key] }
      mapOf("basedOn" to "status",
          "resolvedComplete" to true,
          "includeSelf" to false,
          "statuses" to statuses.keys.toTypedArray(),
          "percents" to statuses.values.toTypedArray(),
          "weightBy" to "equal")
    }

  override fun hasCustomFinalStep(): Boolean = true

  /**
   * Serves both as the wizard page and as the parser of final parameters in configureNewStructure.
   */
  inner class IssuesStep(allParams: Map<String, Any>) : NewStructureTemplateStep {
    val name: String
    val columnIds: List<String>
    val assigned: Boolean
    val reporter: Boolean
    val watching: Boolean
    val columnsChanged: Boolean

    init {
      val params = getParams(allParams)
      // Without a submitted name, a localized default built from the user's display name is used.
      name = StructureUtil.getSingleParameter(params, PROP_NAME) ?: helper.i18n.getText("s.tpl.personal-backlog.step.issues.backlog", helper.user?.displayName)
      // Each checkbox counts as checked when its parameter is absent.
      assigned = getCheckboxValue(params, PROP_ASSIGNED)
      reporter = getCheckboxValue(params, PROP_REPORTER)
      watching = getCheckboxValue(params, PROP_WATCHING)
      columnsChanged = StructureUtil.getSingleParameterBoolean(params, PROP_COLUMNS_CHANGED)
      columnIds = initColumnIds(params)
    }

    override fun getTitleI18nKey(): String = "s.tpl.personal-backlog.step.issues.title"

    /**
     * Reads from the allParams passed here, not from the fields set at construction. Since absent
     * checkboxes default to true, the track error only appears when all three are sent with a
     * first value other than "true".
     */
    override fun validateStep(allParams: Map<String, Any>, context: NewStructureTemplateContext) {
      val params = getParams(allParams)
      val name = StructureUtil.getSingleParameter(params, PROP_NAME)
      StructureNameValidator.validate(name, PROP_NAME, context)

      val assigned = getCheckboxValue(params, PROP_ASSIGNED)
      val reporter = getCheckboxValue(params, PROP_REPORTER)
      val watching = getCheckboxValue(params, PROP_WATCHING)
      if (!assigned && !reporter && !watching) {
        context.addError(PROP_TRACK, context.getText("s.tpl.personal-backlog.error.track"))
      }
    }

    override fun getNextStep(params: Map<String, Any>, direction: NewStructureTemplateStep.Direction, context: NewStructureTemplateContext): String {
      return if (direction.isBack) "__start" else "__create"
    }

    /**
     * Offers the selectable columns as id to label. The removal test groups as (custom field with
     * neither view template) or (id in IGNORE_COLUMNS). The merged list is sorted by label and
     * toMap keeps that order; a repeated id such as "comment" keeps its first position but takes
     * the later label.
     */
    @Throws(FieldException::class)
    fun getColumns() : Map<String, String> {
      val user = helper.user
      val fields = fieldManager.getAvailableNavigableFields(user)
      fields.removeIf({ it is CustomField
              && !it.customFieldType.descriptor.isViewTemplateExists
              && !it.customFieldType.descriptor.isColumnViewTemplateExists
          || IGNORE_COLUMNS.contains(it.id)})

      val jiraColumns = fields.map({it.id to helper.i18n.getText(it.nameKey)})
      val structureColumns = listOf(COUNT_BY_LEAVES_KEY to helper.i18n.getText("s.w.attribute.count.leaves-only.label"),
          LAST_COMMENT_KEY to helper.i18n.getText("s.w.lastcomment.column-type.name"),
          PROGRESS_BY_STATUS_KEY to helper.i18n.getText("sw.column.progress.preset.status"),
          TIME_IN_STATUS_KEY to helper.i18n.getText("s.w.time-in-status.column-type.name"))

      val bundled = formulaBundledColumns.map({it.key to it.value.name})
      return (jiraColumns + structureColumns + bundled).sortedWith({ a, b -> a.second.compareTo(b.second) }).toMap()

    }

    /**
     * With Open, In Progress and Done present, the default is [countbyleaves, priority,
     * progressbystatus, timeinstatus, bundled/14, comment]. If "bundled/14" is not a loaded
     * bundled column, createView treats it as a field column.
     */
    private fun initColumnIds(params: Map<String, Any>): List<String> {
      val columnsChanged = StructureUtil.getSingleParameterBoolean(params, PROP_COLUMNS_CHANGED)
      return if (columnsChanged) {
        StructureUtil.getMultiParameter(params, PROP_COLUMNS)
      } else {
        val cols = mutableListOf(COUNT_BY_LEAVES_KEY, "priority")
        if (statuses.size > 1) cols.add(PROGRESS_BY_STATUS_KEY)
        if (statuses.containsKey(IN_PROGRESS)) cols.add(TIME_IN_STATUS_KEY)
        cols.addAll(listOf(UNRESOLVED_BLOCKERS_KEY, LAST_COMMENT_KEY))
        cols
      }

    }
  }

  private fun createAssignedMemo(): ItemIdentity {
    val params = createMemoParams("s.tpl.personal-backlog.step.issues.+assigned+", "alm-flag", "red")
    return createMemo(params)
  }

  private fun createReporterMemo(): ItemIdentity {
    val params = createMemoParams("s.tpl.personal-backlog.step.issues.+reporter+", "alm-memo", "blue")
    return createMemo(params)
  }

  private fun createWatchingMemo(): ItemIdentity {
    val params = createMemoParams("s.tpl.personal-backlog.step.issues.+watching+", "alm-memo", "gray")
    return createMemo(params)
  }

  private fun createMemoParams(prefixKey: String, iconClass: String, iconColor: String): Map<String, Any> {
    val params = mapOf("iconClass" to iconClass, "color" to iconColor)
    return mapOf("summary" to helper.i18n.getText("$prefixKey.summary"),
        "description" to helper.i18n.getText("$prefixKey.description"), "params" to params)
  }

  @Throws(StructureTemplateException::class)
  private fun createMemo(params: Map<String, Any>): ItemIdentity {
    // The item type must be a MemoItemType; otherwise the cast throws.
    val itemType = extensionService.structureItemTypes.getItemType("com.almworks.jira.structure:type-memo")
    val memo = itemType as MemoItemType
    val errors = SimpleErrorCollection()

    val memoItem = memo.createItem(params, errors)
    // Only the first collected error message is reported.
    if (errors.hasAnyErrors()) {
      throw StructureTemplateException(errors.errorMessages.first())
    }
    return memoItem!!
  }

  private fun createInserter(jql: String) =
      generatorManager.createGenerator("com.almworks.jira.structure:inserter-jql", createInserterParams(jql), null)

  /**
   * Each inserter returns at most 1000 issues for its JQL.
   */
  private fun createInserterParams(jql: String) = mapOf(
      "limit" to 1000,
      "jql" to jql)

  private fun createStatusGrouper() = createGrouper("status")

  private fun createProjectGrouper() = createGrouper("project")

  private fun createGrouper(fieldId: String) : Long {
    // disableActions follows the dark-feature flag, read anew for each grouper.
    val params = mapOf("fieldId" to fieldId,
      "disableActions" to disableGeneratorUpdates)
    return generatorManager.createGenerator("com.almworks.jira.structure:grouper-field", params, null)
  }

  private val disableGeneratorUpdates: Boolean
    get() = DarkFeatures.getBoolean("structure.generator.defaults.disableUpdates")

  companion object {
    private const val PROP_NAME = "personal-backlog-name"
    private const val PROP_ASSIGNED = "personal-backlog-assigned"
    private const val PROP_REPORTER = "personal-backlog-reporter"
    private const val PROP_WATCHING = "personal-backlog-watching"
    private const val PROP_COLUMNS = "personal-backlog-columns"
    private const val PROP_TRACK = "personal-backlog-track"
    private const val PROP_COLUMNS_CHANGED = "personal-backlog-columns-changed"

    private const val IN_PROGRESS = "In Progress"

    // Progress percent per status name; statuses with other names are ignored everywhere in this
    // class.
    private val STATUSES_TO_PERCENTS = mapOf("New" to 0, "Open" to 0,
        "Reopened" to 0, "To Do" to 0,
        "In Progress" to 50,
        "Resolved" to 100, "Done" to 100, "Closed" to 100)


    private const val COUNT_BY_LEAVES_KEY = "countbyleaves"
    // Configures a count attribute restricted to leaves, rendered as HTML.
    private val COUNT_BY_LEAVES_PARAMS = mapOf<String, Map<String, Any>>(
        "attribute" to mapOf("format" to "html", "id" to "count", "params" to mapOf("leaves" to true)))

    private const val LAST_COMMENT_KEY = "comment"
    private const val PROGRESS_BY_STATUS_KEY = "progressbystatus"
    private const val TIME_IN_STATUS_KEY = "timeinstatus"
    private const val UNRESOLVED_BLOCKERS_KEY = "bundled/14"
    private val IGNORE_COLUMNS = arrayOf("progress", "aggregateprogress")
    private const val MEMO_PREFIX_KEY = "s.tpl.personal-backlog.step.issues."

    // Absent values give defaultValue; otherwise only the first value counts and must equal "true"
    // exactly, so "TRUE" or "on" read as false.
    private fun getCheckboxValue(params: Map<String, Any>, name: String, defaultValue: Boolean = true): Boolean {
      val values = StructureUtil.getMultiParameter(params, name)
      return if (values.isEmpty()) defaultValue else values.first() == "true"
    }

    // The step's parameters must sit as a map under "__end"; a missing or non-map value makes the
    // cast throw.
    private fun getParams(params: Map<String, Any>): Map<String, Any> {
      @Suppress("UNCHECKED_CAST")
      return params["__end"] as Map<String, Any>
    }
  }
}
