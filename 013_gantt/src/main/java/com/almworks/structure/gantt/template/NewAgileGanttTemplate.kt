/*
 * Implements the "new agile Gantt" structure template. A single wizard step stores its form values
 * under the "__end" key; configureNewStructure reads them back to fill the structure, create a
 * Gantt configuration and add a view. Top-level helpers extract per-step parameter maps, find or
 * create a standard work calendar, and cut a string to a UTF-8 byte limit. The companion's
 * withRoleOrGroup sends the chosen role-or-group value either to a role callback or to a group
 * callback; those callbacks set permissions or validate. Fields prefixed "my", and
 * storyPointsField, come from NewGanttBasicTemplate.
 */
package com.almworks.structure.gantt.template

import com.almworks.structure.gantt.calendar.AOWorkCalendarManager
import com.almworks.structure.gantt.template.NewGanttTemplate.fieldToJsonSpec
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.folder.FolderManager
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.generator.GeneratorManager
import com.almworks.jira.structure.api.permissions.CoreAppPermissions
import com.almworks.jira.structure.api.statistics.StructureStatisticsRecorder
import com.almworks.jira.structure.api.structure.Structure
import com.almworks.jira.structure.api.template.NewStructureTemplateContext
import com.almworks.jira.structure.api.template.NewStructureTemplateStep
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.jira.structure.api.view.StructureViewManager
import com.almworks.jira.structure.api.view.ViewSettings
import com.almworks.jira.structure.api.view.ViewSpecification
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.agile.RapidView
import com.almworks.structure.commons.portfolio.PortfolioIntegration
import com.almworks.structure.gantt.calendar.WorkCalendarBean
import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.almworks.structure.gantt.config.GanttConfigDefaults
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager
import com.almworks.structure.gantt.config.ServerGanttPermissions
import com.almworks.structure.gantt.config.db.DbConfigDataDto
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.SprintsAndVersionsSettings
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.activeobjects.spi.DatabaseType
import com.atlassian.crowd.embedded.api.Group
import com.atlassian.jira.bc.issue.search.SearchService
import com.atlassian.jira.issue.IssueFieldConstants
import com.atlassian.jira.issue.fields.FieldException
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.issue.fields.NavigableField
import com.atlassian.jira.jql.builder.JqlQueryBuilder
import com.atlassian.jira.project.Project
import com.atlassian.jira.security.roles.ProjectRole
import com.atlassian.query.operand.MultiValueOperand
import com.atlassian.query.operator.Operator
import java.time.LocalDate

/**
 * withRoleOrGroup turns this same literal into role id -1, which the role callbacks treat as "add
 * no project-role rules".
 */
const val PRIVATE_OPTION = "private.nobody"

/**
 * Keys inside the "__end" parameter map; much of the code below uses the literal strings, so a key
 * change must be made in both places.
 */
const val BOARDS = "boards"
const val LEVEL = "level"
const val PROJECTS = "projects"
const val USER_FIELD = "user"
const val ROLE_OR_GROUP = "roleOrGroup"
const val WORK_CALENDAR = "work-calendar"

/**
 * Field types offered as resource fields, passed to filterFieldsByType.
 */
private val FIELD_TYPES = listOf(USER_FIELD, "option", "string")

const val DEFAULT_USE_RESOURCES = false
const val USE_RESOURCES = "use-resources"
const val RESOURCES_FIELD = "resources-field"


/**
 * Level ids for the hierarchy; "stories" adds no grouper in createStructure.
 */
const val STORIES_LEVEL = "stories"
const val EPICS_LEVEL = "epics"
const val PORTFOLIO_LEVEL = "portfolio"

/**
 * Returns the nested map stored under stepName, or an empty map when that value is missing or not
 * a map; the cast assumes String keys.
 */
fun getStepParams(stepName: String, params: Map<String, Any>): Map<String, Any> {
    return if (params[stepName] is Map<*, *>) params[stepName] as Map<String, Any> else emptyMap()
}

/**
 * With no calendars at all, creates an 8-hour calendar and returns its id; otherwise returns the
 * standard calendar id, or defaultValue (-1 unless given) when no calendar is marked standard.
 */
fun AOWorkCalendarManager.getOrCreateStandardCalendarId(defaultValue: Long? = -1L): Long {
    return if (allBeans.isEmpty()) create8hoursCalendar() else (standardCalendarId.orElse(defaultValue) as Number).toLong()
}

/**
 * Shortens s to at most maxBytes bytes of UTF-8 without leaving half a character at the end.
 */
fun truncateUtf8String(s: String, maxBytes: Int): String {
    // A UTF-16 char takes at most 4 UTF-8 bytes, so this bound avoids encoding short strings, e.g.
    // 40 chars against 190 bytes gives 160 and returns s unchanged.
    if (s.length * 4 <= maxBytes) {
        return s
    }
    val charset = Charset.forName("UTF-8")
    val sourceBytes = s.toByteArray(charset)
    // The exact byte count can still fit even when the rough bound above did not.
    if (sourceBytes.size <= maxBytes) {
        return s
    }
    // Only the first maxBytes bytes are decoded.
    val bb = ByteBuffer.wrap(sourceBytes, 0, maxBytes)
    // Decoding never yields more chars than input bytes, so maxBytes chars of room is enough.
    val cb = CharBuffer.allocate(maxBytes)
    // a multi-byte sequence cut at the limit is dropped instead of failing the decode
    val decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.IGNORE)
    // endOfInput is true, so a partial sequence left at the cut is treated as malformed and
    // dropped, e.g. "aé" with limit 2 decodes bytes 61 C3 and returns "a".
    decoder.decode(bb, cb, true)
    decoder.flush(cb)

    val charArray = cb.array()
    // Only the first position() chars of the buffer were written.
    val resultString = String(charArray, 0, cb.position())
    return resultString
}

/**
 * Receives services for agile boards, fields, generators, search, forests and Gantt storage; the
 * other constructor arguments go to the superclass.
 */
class NewAgileGanttTemplate(
  private val jiraAgile: GreenHopperIntegration,
  private val fieldManager: FieldManager,
  private val portfolioIntegration: PortfolioIntegration,
  private val generatorManager: GeneratorManager,
  private val folderManager: FolderManager,
  private val searchService: SearchService,
  private val forestService: ForestService,
  private val configDefaults: GanttConfigDefaults,
  private val ganttManager: GanttManager,
  private val statisticsRecorder: StructureStatisticsRecorder,
  pluginHelper: StructurePluginHelper,
  workCalendarManager: AOWorkCalendarManager,
  configManager: JiraGanttServiceProviderManager,
  viewManager: StructureViewManager,
  licenseManager: GanttLicenseManager,
  private val ao: ActiveObjects
) : NewGanttBasicTemplate(pluginHelper, viewManager, workCalendarManager, configManager, licenseManager) {
  /**
   * Offered only to users allowed to configure generators, with agile rapid views supported and a
   * valid Gantt license.
   */
  override fun isEnabled(): Boolean {
    return myPluginHelper.isAllowed(CoreAppPermissions.CONFIGURE_GENERATORS, StructureAuth.getUser())
      && jiraAgile.supportsRapidViews()
      && myLicenseManager.isLicensed
  }

  /**
   * The wizard opens directly on its single step, named "__end", which is also the key its
   * parameters are stored under.
   */
  override fun getInitialStep(): String {
    return "__end"
  }

  override fun hasCustomFinalStep(): Boolean {
    return true
  }

  /**
   * The step name is ignored; every request gets the same form step.
   */
  override fun createStep(
    step: String,
    params: MutableMap<String, Any>,
    context: NewStructureTemplateContext
  ): NewStructureTemplateStep {
    return AgileInitialStep(
      myPluginHelper,
      jiraAgile,
      fieldManager,
      myWorkCalendarManager,
      context,
      portfolioIntegration,
      params
    )
  }

  /**
   * Order matters: createStructure sets the name that createGantt and createView put into their
   * texts, and it fills the forest before the Gantt and view are attached to structure.id.
   */
  override fun configureNewStructure(structure: Structure, allParams: MutableMap<String, Any>) {
    val stepParams = getStepParams("__end", allParams)
    createStructure(stepParams, structure)
    createGantt(stepParams, structure)
    createView(stepParams, structure)
    statisticsRecorder.addTotalCountAsync("gantt.template.newAgileGantt")
  }

  private fun createGantt(stepParams: Map<String, Any>, structure: Structure) {
    val configParams = HashMap<String, Any?>()
    // With a story points field present, estimates come from story points at a coefficient of 1.0
    // instead of the original estimate.
    if (storyPointsField.isPresent) {
      configParams["useOriginalEstimate"] = false
      configParams["useCustomEstimate"] = true
      configParams["customEstimateFormat"] =
        CustomEstimateFormat.STORY_POINTS.stringValue
      configParams["storyPointsCoefficient"] = "1.0"
    }
    configParams["allowManualScheduling"] = true
    configParams["useSprintForManualScheduling"] = true
    configParams["preferSprintOverManualDates"] = true
    configParams["useDependencies"] = false
    // Runs only when the resources checkbox is on and a field is chosen; it also sets the
    // inherited myOpenWithResources flag.
    getResourceFieldId(stepParams)?.let {
      myOpenWithResources = true
      configParams["resourcesSpec"] = fieldToJsonSpec(it, ValueFormat.TEXT)
    }
    // Uses the chosen calendar, otherwise the standard one, which is created when no calendars
    // exist; the same id serves as both view and resource calendar.
    val calendarId =
      StructureUtil.getSingleParameterLong(stepParams, "work-calendar") ?: myWorkCalendarManager.getOrCreateStandardCalendarId()

    configParams["viewCalendarId"] = calendarId.toString()
    configParams["resourceCalendarId"] = calendarId.toString()
    // Name and description embed structure.name; the config is normalized with the current user's
    // key and no extra permissions.
    val config: GanttConfigDto = DbConfigDataDto(
      myPluginHelper.i18n.getText("s.gantt.new.config.name", structure.name),
      myPluginHelper.i18n.getText("s.gantt.new.config.description", structure.name),
      configParams,
      emptyList()
    ).normalized(0, ServerGanttPermissions(StructureAuth.getUserKey(), emptyList()))
    // Defaults are applied before the config is stored, and the returned id links the Gantt below.
    val configId =
      myConfigManager.createConfig(configDefaults.applyTo(config, myWorkCalendarManager))
    // Links the structure to the new config, stamped with the current time and today's date.
    ganttManager.create(
      Gantt(
        -1, structure.id, null, System.currentTimeMillis(), configId, LocalDate.now(), null,
        SprintsAndVersionsSettings.defaultSettings(false), true
      )
    )
  }

  private fun isUseResources(params: Map<String, Any>): Boolean {
    return AbstractGanttTemplateStep.getCheckboxValue(params, "use-resources", false)
  }

  /**
   * Null when the resources checkbox is off or no field was given.
   */
  private fun getResourceFieldId(params: Map<String, Any>): String? {
    return if (isUseResources(params)) StructureUtil.getSingleParameter(
      params,
      "resources-field"
    ) else null
  }

  /**
   * Names the structure and sets its permissions, saves it, then builds its forest from
   * generators.
   */
  private fun createStructure(stepParams: Map<String, Any>, structure: Structure) {
    val boardIds = StructureUtil.getMultiParameterLong(stepParams, "boards")

    // On Oracle the name is limited by its UTF-8 byte length
    val limitedStructureName = if (ao.moduleMetaData().databaseType == DatabaseType.ORACLE) {
      // On Oracle the limit counts UTF-8 bytes, so a name with multi-byte letters may keep fewer
      // than 190 characters.
      truncateUtf8String(generateStructureName(boardIds), 190)
    } else {
      // Elsewhere the name is cut to 190 characters.
      generateStructureName(boardIds, 190)
    }

    structure.setName(limitedStructureName)
    // The description keeps the full, untruncated name.
    structure.setDescription(generateStructureName(boardIds))

    structure.setEditRequiresParentIssuePermission(false)
    // A role selection sets EDIT rules per selected project, a group selection sets one group EDIT
    // rule, and no selection leaves permissions untouched.
    withRoleOrGroup(
      StructureUtil.getSingleParameter(stepParams, "roleOrGroup"),
      NewAgileGanttTemplateCreateStructureClosure(stepParams, structure),
      NewAgileGanttTemplateCreateStructureClosure2(structure),
      myPluginHelper
    )
    // Saved before the forest is built.
    structure.saveChanges()

    val structureBuilder = StructureBuilder(generatorManager, folderManager)
    val s: String? = StructureUtil.getSingleParameter(stepParams, "level")
    // "portfolio" adds the epics grouper and then the portfolio grouper, "epics" adds only the
    // epics grouper, and any other value adds none.
    if (s != null) {
      when (s) {
        "portfolio" -> {
          structureBuilder.epicsGrouper()
          structureBuilder.portfolioGrouper()
        }

        "epics" -> structureBuilder.epicsGrouper()
      }
    }

    // Sorts by project, then by rank when a rank field exists.
    structureBuilder.projectSorter()
    StructureBuilder
      .getRankField()?.let {
        structureBuilder.rankSorter(it.idAsLong)
      }

    val user = myPluginHelper.user
    // Selects issues from the saved filters of the chosen boards, excluding Epic and Sub-task
    // types; boards whose filter lookup returns null are skipped.
    val jql = JqlQueryBuilder.newBuilder()
      .where().addClause(
        JqlQueryBuilder.newClauseBuilder().savedFilter(*boardIds.mapNotNull {
          jiraAgile.getRapidViewSavedFilter(user, it)
        }.map { it.name }.toTypedArray()).and()
          .addCondition(
            "issuetype", Operator.NOT_IN,
            MultiValueOperand("Epic", "Sub-task")
          ).buildClause()
      ).buildQuery()

    // The inserter fills the structure with the issues this JQL matches.
    structureBuilder.jqlInserter(searchService.getJqlString(jql))
    structureBuilder.build(forestService, structure)
  }

  /**
   * Builds a view with row number, key, main column, estimate, Gantt progress/start/finish and an
   * optional resource column.
   */
  private fun createView(stepParams: Map<String, Any>, structure: Structure) {
    val specBuilder = ViewSpecification.Builder()
    specBuilder.addColumn("seq")
    specBuilder.addFieldColumn(IssueFieldConstants.ISSUE_KEY)
    specBuilder.addMainColumn()
    // Shows story points when that field exists, otherwise the time estimate field.
    if (storyPointsField.isPresent) {
      specBuilder.addColumn("field").setParameter("field", storyPointsField.get().id)
    } else {
      specBuilder.addFieldColumn(IssueFieldConstants.TIME_ESTIMATE)
    }
    specBuilder.addColumn("com.almworks.structure.gantt").setParameter("field", "gantt.progress")
    specBuilder.addColumn("com.almworks.structure.gantt").setParameter("field", "gantt.start")
    specBuilder.addColumn("com.almworks.structure.gantt").setParameter("field", "gantt.finish")
    getResourceFieldId(stepParams)?.let { specBuilder.addFieldColumn(it) }
    val spec: ViewSpecification = specBuilder.build()
    val i18n = myPluginHelper.i18n
    // The view copies the structure's permissions and is owned by the current user.
    val view = myViewManager.createView()
      .setSpecification(spec)
      .setName(i18n.getText("s.gantt.new.view.name", structure.name))
      .setDescription(i18n.getText("s.gantt.new.view.description", structure.name))
      .setPermissions(structure.permissions)
      .setOwner(myPluginHelper.user)
      .saveChanges()

    // Adds the new view to the structure's existing view settings instead of replacing them.
    myViewManager.setViewSettings(
      structure.id,
      ViewSettings.Builder(myViewManager.getViewSettings(structure.id)).addView(view.id, true)
        .build(),
    )
  }

  /**
   * Joins the board names with ", " into the localized title and cuts it to maxLength characters;
   * by default it is not cut.
   */
  private fun generateStructureName(
    boardIds: List<Long>,
    maxLength: Int = Int.MAX_VALUE
  ): String {
    val i18n = myPluginHelper.i18n
    val names = boardIds
      .map { jiraAgile.getRapidViewName(myPluginHelper.user, it) }

    val text =
      i18n.getText("s.gantt.new.agile.structure.name", names.joinToString())

    return text.take(maxLength)

  }

  /**
   * A level id paired with its localized label.
   */
  data class Level(val id: String, val name: String)

  /**
   * Backs the wizard form: getters supply current selections and choices for rendering,
   * validateStep checks input and getNextStep routes the wizard.
   */
  class AgileInitialStep(
    private val pluginHelper: StructurePluginHelper,
    private val jiraAgile: GreenHopperIntegration,
    private val fieldManager: FieldManager,
    private val workCalendarManager: AOWorkCalendarManager,
    private val context: NewStructureTemplateContext,
    portfolioIntegration: PortfolioIntegration,
    allParams: Map<String, Any>
  ) : NewStructureTemplateStep {
    /**
     * Reads only the values stored under the "__end" step key.
     */
    private val params: Map<String, Any> =
      getStepParams("__end", allParams)

    override fun getTitleI18nKey(): String {
      return "s.gantt.new.agile.initial.title"
    }

    fun getSelectedBoards(): List<Long> {
      return StructureUtil.getMultiParameterLong(params, "boards")
    }

    fun getSelectedLevel(): String? {
      return StructureUtil.getSingleParameter(params, "level")
    }

    val isGreenHopperAvailable: Boolean
      get() = pluginHelper.pluginAccessor.isPluginEnabled("com.pyxis.greenhopper.jira")
    /**
     * Reading this may create an 8-hour calendar when none exist.
     */
    val standardCalendarId: Long
      get() = workCalendarManager.getOrCreateStandardCalendarId()
    val availableCalendars: Collection<WorkCalendarBean>
      get() = workCalendarManager.allBeans

    /**
     * Empty without a logged-in user or when the Agile plugin is disabled; only boards with sprint
     * support are offered.
     */
    val availableBoards: Collection<RapidView>
      get() {
        val user = StructureAuth.getUser()
        return if (user == null || !isGreenHopperAvailable) emptyList<RapidView>() else jiraAgile.getRapidViews(user)
          .filter { obj -> obj.isSprintSupportEnabled }
      }

    /**
     * Falls back to the standard calendar when none is chosen.
     */
    val calendarId: Long
      get() {
        val singleParameterLong =
          StructureUtil.getSingleParameterLong(params, "work-calendar") ?: standardCalendarId
        return singleParameterLong
      }

    fun isUseResources(): Boolean {
      return AbstractGanttTemplateStep.getCheckboxValue(params, "use-resources", false)
    }

    fun getResourcesField(): String? {
      return StructureUtil.getSingleParameter(params, "resources-field")
    }

    @Throws(FieldException::class)
    fun getAvailableResourceFields(): Collection<NavigableField> {
      // Throws if the helper returns null.
      return AbstractGanttTemplateStep.filterFieldsByType(fieldManager, FIELD_TYPES)!!
    }

    fun getSelectedRoleOrGroup(): String? {
      return StructureUtil.getSingleParameter(params, "roleOrGroup")
    }

    fun getAvailableGroups(): MutableList<Group> {
      return pluginHelper.availableGroupsForCurrentUser
    }

    fun getAvailableRoles(): MutableList<ProjectRole> {
      return pluginHelper.availableRoles
    }

    fun getSelectedProjects(): List<Long> {
      return StructureUtil.getMultiParameterLong(params, "projects")
    }

    fun getAvailableProjects(): MutableList<Project> {
      return pluginHelper.projectsForCurrentUser
    }

    /**
     * Requires at least one board and, when resources are on, a non-empty resources field; then
     * checks the role choice.
     */
    override fun validateStep(allParams: MutableMap<String, Any>, context: NewStructureTemplateContext) {
      val stepParams = getStepParams("__end", allParams)
      val selectedBoards = StructureUtil.getMultiParameterLong(stepParams, "boards")
      if (selectedBoards.isEmpty()) {
        context.addError("boards", context.getText("s.gantt.new.agile.boards.error"))
      }
      if (AbstractGanttTemplateStep.getCheckboxValue(stepParams, "use-resources", false)) {
        val resourcesField = StructureUtil.nn(StructureUtil.getSingleParameter(stepParams, "resources-field"))
        if (resourcesField.isEmpty()) {
          context.addError("resources-field", context.getText("s.gantt.new.resources.error.field"))
        }
      }
      // Only the role branch is validated; a group choice has no consumer here and adds no error.
      withRoleOrGroup(
        StructureUtil.getSingleParameter(stepParams, "roleOrGroup"),
        NewAgileGanttTemplateAgileInitialStepValidateStepClosure(stepParams, context), null, pluginHelper
      )
    }

    override fun getNextStep(
      params: MutableMap<String, Any>,
      direction: NewStructureTemplateStep.Direction,
      context: NewStructureTemplateContext
    ): String {
      // Back returns to "__start"; any other direction finishes with "__create".
      return if (direction == NewStructureTemplateStep.Direction.BACK) "__start" else "__create"
    }

    /**
     * Stories and epics are always offered, and portfolio only when the portfolio integration is
     * available; each label key is built from a fixed prefix and the level id.
     */
    val availableLevels: List<Level> =
      mutableListOf("stories", "epics").also {
        if (portfolioIntegration.isPortfolioAvailable) {
          it.add("portfolio")
        }
      }.map { Level(it, context.getText("s.gantt.new.agile.level.+$it")) }

  }

  companion object {
    // A value naming one of the user's groups goes to groupConsumer; anything else is a role id,
    // with "private.nobody" mapped to -1
    private fun withRoleOrGroup(
      roleOrGroup: String?,
      roleConsumer: ((Long) -> Unit)?,
      groupConsumer: ((String) -> Unit)?,
      helper: StructurePluginHelper
    ) {
      // No selection calls neither consumer.
      if (roleOrGroup == null) return
      // A value matching one of the current user's group names is treated as a group before any
      // attempt to parse it as a role id.
      if (helper.getAvailableGroupsForCurrentUser().any { group -> group.name == roleOrGroup }) {
        groupConsumer?.invoke(roleOrGroup)
      } else {
        // A value that is neither a group name nor "private.nobody" must parse as a Long,
        // otherwise toLong throws NumberFormatException.
        roleConsumer?.invoke(if (roleOrGroup == "private.nobody") -1 else roleOrGroup.toLong())
      }
    }
  }
}
