/*
 * Supplies Structure attribute values for artificial tasks by registering attribute loaders when
 * the provider is built. Base loaders either read the task's stored fields, fetched through
 * ArtificialTaskManager by the item's long id, or read the project and issue type ids from the
 * generic item itself. Jira managers then turn the stored ids into projects, statuses, issue
 * types, priorities, versions and components. Derived loaders name a base spec and map its value
 * to HTML, text or a number, so each base spec has to be registered here as well. Dates and
 * date-times become epoch milliseconds in the logged-in user's time zone, and durations become
 * milliseconds.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs as AS
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.generic.GenericItem
import com.almworks.jira.structure.art.ArtificialTaskManager
import com.almworks.jira.structure.art.ArtificialTaskValues
import com.almworks.jira.structure.extension.item.artificialProjectId
import com.almworks.jira.structure.extension.item.issueTypeId
import com.almworks.jira.structure.icons.IssueConstantIconCache
import com.almworks.jira.structure.util.Util
import com.atlassian.jira.bc.project.ProjectService
import com.atlassian.jira.bc.project.component.ProjectComponent
import com.atlassian.jira.bc.project.component.ProjectComponentManager
import com.atlassian.jira.config.IssueTypeService
import com.atlassian.jira.config.PriorityManager
import com.atlassian.jira.config.StatusManager
import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.issue.issuetype.IssueType
import com.atlassian.jira.issue.priority.Priority
import com.atlassian.jira.issue.status.Status
import com.atlassian.jira.issue.views.SearchLinkGenerator
import com.atlassian.jira.project.Project
import com.atlassian.jira.project.version.Version
import com.atlassian.jira.project.version.VersionManager
import com.atlassian.jira.timezone.TimeZoneManager
import com.atlassian.jira.user.ApplicationUser
import java.net.URLEncoder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Also implements ArtificialTaskDateTimeProvider, and the constructor parameter timeFormatter
 * overrides that interface's property.
 */
class ArtificialTaskAttributeProvider(
  private val projectService: ProjectService,
  private val artificialTaskManager: ArtificialTaskManager,
  private val issueTypeService: IssueTypeService,
  private val timeZoneManager: TimeZoneManager,
  override val timeFormatter: DateTimeFormatterFactory,
  private val helper: StructurePluginHelper,
  private val priorityManager: PriorityManager,
  private val iconCache: IssueConstantIconCache,
  private val versionManager: VersionManager,
  internal val searchLinkGenerator: SearchLinkGenerator,
  private val projectComponentManager: ProjectComponentManager,
  private val statusManager: StatusManager
) : SimpleAttributeProvider(), ArtificialTaskDateTimeProvider {

  /**
   * All loaders are registered during construction, so the set of attributes is fixed once the
   * object exists; every derived loader below points at a base spec that is registered in this
   * same block.
   */
  init {
    // The project comes from the item's own artificial project id rather than from the stored task
    // fields; the trail names that project's identity, or nothing when the item has no project id.
    registerLoader(
      artificialTaskLoader(AS.PROJECT)
        .itemTrail { item -> item.artificialProjectId()?.let { CoreIdentities.project(it) } }
        .valueFunction(this::getProject)
        .build()
    )
    registerLoader(
      derivedArtificialTaskLoader(AS.PROJECT.`as`(ValueFormat.HTML), AS.PROJECT, ::projectToHtml)
        .build()
    )
    registerLoader(
      derivedArtificialTaskLoader(AS.PROJECT.`as`(ValueFormat.TEXT), AS.PROJECT, Project::getName)
        .build()
    )
    // The category name is null when the project has no category.
    registerLoader(
      derivedArtificialTaskLoader(AttributeSpec("project-category", ValueFormat.TEXT), AS.PROJECT, Companion::projectCategoryName)
        .build()
    )
    // The status is looked up by the statusId in the stored fields, and the three status-category
    // loaders below share one spec name in HTML, NUMBER and TEXT formats, each reading the
    // category of this status.
    registerLoader(
      artificialTaskLoader(AS.STATUS)
        .valueFunction { _, ctx -> getStatus(ctx) }
        .build()
    )
    registerLoader(
      derivedArtificialTaskLoader(AttributeSpec("status-category", ValueFormat.HTML), AS.STATUS, Companion::statusCategoryHtml)
        .build()
    )
    registerLoader(
      derivedArtificialTaskLoader(AttributeSpec("status-category", ValueFormat.NUMBER), AS.STATUS, Companion::statusCategoryId)
        .build()
    )
    registerLoader(
      derivedArtificialTaskLoader(AttributeSpec("status-category", ValueFormat.TEXT), AS.STATUS, Companion::statusCategoryAlias)
        .build()
    )
    // Declaring AS.PROJECT as a dependency lets getIssueType see the project value, so when the
    // project is missing or not structured for the current user the issue type is withheld as
    // well.
    registerLoader(
      artificialTaskLoader(AS.ISSUETYPE)
        .dependencies(AS.PROJECT)
        .itemTrail(this::issueTypeTrail)
        .valueFunction { item, ctx -> getIssueType(item, ctx) }
        .build()
    )
    registerLoader(
      derivedArtificialTaskLoader(AttributeSpec("issuetype", ValueFormat.HTML), AS.ISSUETYPE, ::issueTypeToHtml)
        .build()
    )
    // Uses the translated name, so the value depends on the user's locale.
    registerLoader(
      derivedArtificialTaskLoader(AttributeSpec("issuetype", ValueFormat.TEXT), AS.ISSUETYPE, IssueType::getNameTranslation)
        .contextDependency(AttributeContextDependency.USER_LOCALE)
        .build()
    )
    // Durations are exposed as milliseconds; for example, an estimate of 1h30m becomes 5400000.
    registerLoader(createDurationLoader(AS.ORIGINAL_ESTIMATE, ArtificialTaskValues::originalEstimate))
    registerLoader(createDurationLoader(AS.REMAINING_ESTIMATE, ArtificialTaskValues::remainingEstimate))
    registerLoader(createDurationLoader(AS.TIME_SPENT, ArtificialTaskValues::timeSpent))
    // A due date has no time of day, so it is taken as the start of that day in the viewer's zone,
    // and viewers in different zones get different numbers for the same date.
    registerLoader(createDateLoader(AS.DUEDATE, ArtificialTaskValues::duedate))
    registerLoader(
      derivedArtificialTaskLoader(AS.DUEDATE.`as`(ValueFormat.HTML), AS.DUEDATE, ::epochMillisToHtml)
        .build()
    )
    // Created and updated are wall-clock date-times read as local time in the viewer's zone before
    // being converted to epoch millis.
    registerLoader(createDateTimeLoader(AS.CREATED, ArtificialTaskValues::created))
    registerLoader(
      derivedArtificialTaskLoader(AS.CREATED.`as`(ValueFormat.HTML), AS.CREATED, ::epochMillisToHtml)
        .build()
    )
    registerLoader(createDateTimeLoader(AS.UPDATED, ArtificialTaskValues::updated))
    registerLoader(
      derivedArtificialTaskLoader(AS.UPDATED.`as`(ValueFormat.HTML), AS.UPDATED, ::epochMillisToHtml)
        .build()
    )
    // Each user attribute passes the ApplicationUser from the stored fields through unchanged, or
    // null when the field is empty.
    registerLoader(createUserLoader(AS.ASSIGNEE, ArtificialTaskValues::assigneeId))
    registerLoader(createUserLoader(AS.CREATOR, ArtificialTaskValues::creator))
    registerLoader(createUserLoader(AS.REPORTER, ArtificialTaskValues::reporterId))
    // The priority is found by the stored priority id, and a null id gives no priority; the trail
    // points at the item's project, as the project loader's does.
    registerLoader(
      artificialTaskLoader(AS.PRIORITY)
        .itemTrail { item -> item.artificialProjectId()?.let(CoreIdentities::project) }
        .valueFunction { _, ctx -> loadArtificialTaskFields(ctx).priorityId?.let(priorityManager::getPriority) }
        .build()
    )
    registerLoader(
      derivedArtificialTaskLoader(AS.PRIORITY.`as`(ValueFormat.HTML), AS.PRIORITY, ::priorityToHtml)
        .contextDependency(AttributeContextDependency.USER_LOCALE)
        .build()
    )
    registerLoader(
      derivedArtificialTaskLoader(AS.PRIORITY.`as`(ValueFormat.TEXT), AS.PRIORITY, Priority::getNameTranslation)
        .contextDependency(AttributeContextDependency.USER_LOCALE)
        .build()
    )
    // The icon URL comes from the icon cache for the resolved priority, and the value is keyed by
    // the user's locale.
    registerLoader(
      derivedArtificialTaskLoader(IconProvider.PRIORITY_ICON_SPEC, AS.PRIORITY) { priority, ctx -> iconCache.getIconUrl(priority, ctx) }
        .contextDependency(AttributeContextDependency.USER_LOCALE)
        .build()
    )
    // A null id list is treated as empty, which gives an empty string; components named A and B
    // give "A, B".
    registerLoader(
      artificialTaskLoader(AttributeSpec("components", ValueFormat.TEXT))
        .valueFunction { _, ctx -> loadArtificialTaskFields(ctx).componentIds.orEmpty()
          .let { ids -> projectComponentManager.getComponents(ids)}
          .joinToString(", ", transform = ProjectComponent::getName) }
        .build()
    )
    registerLoader(
      artificialTaskLoader(AttributeSpec("versions", ValueFormat.TEXT))
        .valueFunction { _, ctx -> loadArtificialTaskFields(ctx).affectedVersionIds.orEmpty()
            .let { ids -> versionManager.getVersions(ids)}
            .joinToString(", ", transform = Version::getName) }
        .build()
    )
    // Each fix version becomes a link to search results for fixVersion=<id>, and the version name
    // is HTML-encoded; version id 10 named 1.0 gives an anchor to the search link for
    // fixVersion=10 with the text 1.0.
    registerLoader(
      artificialTaskLoader(AttributeSpec("fixVersions", ValueFormat.HTML))
        .valueFunction { _, ctx ->
          loadArtificialTaskFields(ctx).fixVersionIds.orEmpty()
           .let { ids -> versionManager.getVersions(ids) }
           .joinToString(", ") { version ->
             "<a href='" + searchLinkGenerator.makeSearchLink(null, "fixVersion=${version.id}", null) + "'>" +
               Util.htmlEncode(version.name) + "</a>"
           } }
        .build()
    )
    // The labels are joined as they are, without HTML encoding, because this is the TEXT format.
    registerLoader(
      artificialTaskLoader(AttributeSpec("labels", ValueFormat.TEXT))
        .valueFunction { _, ctx -> loadArtificialTaskFields(ctx).labels.orEmpty()
           .joinToString(", ") }
        .build()
    )
    registerLoader(
      artificialTaskLoader(AttributeSpec("labels", ValueFormat.HTML))
        .valueFunction { _, ctx -> loadArtificialTaskFields(ctx).labels.orEmpty()
          .let(::labelsHtml)}
        .build()
    )
  }

  /**
   * Wraps the labels in a div and a ul and turns each label into a lozenge list item; an empty
   * list still yields the wrapper with an empty ul.
   */
  private fun labelsHtml(labels: List<String>) =
    "<div class='labels-wrap value'>" + "<ul class='labels'>" +
        labels.joinToString(separator = "") {
        // The query is URL-encoded as UTF-8, so the label x y gives jql=labels%3D%22x+y%22, while
        // the title and the visible text are HTML-encoded.
        String.format("<li><a href='/browse?jql=%s' title='%s' class='lozenge'>%s</a></li>",
          URLEncoder.encode("labels=\"$it\"", "UTF-8"),
          Util.htmlEncode(it),
          Util.htmlEncode(it))
      } + "</ul></div>"
  /**
   * Returns null when the item has no project id, when the id doesn't resolve to a project, or
   * when the project is not structured for the current user.
   */
  private fun getProject(item: GenericItem): Project? =
    item.artificialProjectId()?.let { projectService.getProjectById(it).project }
      ?.takeIf { helper.isProjectStructuredForCurrentUser(it) }

  /**
   * Needs both an issue type id on the item and a non-null project dependency value; the lookup
   * uses the current Structure user and the id as a string, and getOrNull turns a lookup that
   * yields no type into null.
   */
  private fun getIssueType(item: GenericItem, ctx: ItemAttributeContext): IssueType? =
    item.issueTypeId()
      ?.takeIf { ctx.getDependencyValue(AS.PROJECT) != null }
      ?.let { issueTypeService.getIssueType(StructureAuth.getUser(), it.toString()).getOrNull()}

  private fun getStatus(ctx: ItemAttributeContext): Status? =
    loadArtificialTaskFields(ctx).statusId?.let(statusManager::getStatus)

  /**
   * The value is the stored Duration in milliseconds, and an absent field stays null rather than
   * zero.
   */
  private fun createDurationLoader(
    spec: AttributeSpec<Long>,
    getter: (ArtificialTaskValues) -> Duration?
  ) = artificialTaskLoader(spec)
    .valueFunction { _, ctx -> getter(loadArtificialTaskFields(ctx))?.toMillis() }
    .build() as AttributeLoader<Long>

  /**
   * A LocalDate is placed at the start of its day in the given zone.
   */
  private fun createDateLoader(
    spec: AttributeSpec<Long>,
    getter: (ArtificialTaskValues) -> LocalDate?
  ): AttributeLoader<Long> = createTemporalLoader(spec, getter) { date, zone -> date.atStartOfDay(zone) }

  /**
   * A LocalDateTime is attached to the given zone without shifting its clock time.
   */
  private fun createDateTimeLoader(
    spec: AttributeSpec<Long>,
    getter: (ArtificialTaskValues) -> LocalDateTime?
  ): AttributeLoader<Long> = createTemporalLoader(spec, getter) { dateTime, zone -> dateTime.atZone(zone) }

  // Resolves the stored value in the current user's time zone and yields epoch millis
  private fun <D> createTemporalLoader(
    spec: AttributeSpec<Long>,
    getter: (ArtificialTaskValues) -> D?,
    map: (D, ZoneId) -> ZonedDateTime?
  ) = artificialTaskLoader(spec)
    .contextDependencies(AttributeContextDependency.USER_TIMEZONE)
    .valueFunction { _, ctx ->
      getter(loadArtificialTaskFields(ctx))
        ?.let { map(it, timeZoneManager.loggedInUserTimeZone.toZoneId()) }
        ?.toInstant()?.toEpochMilli()
    }
    .build() as AttributeLoader<Long>

  /**
   * User attributes need no lookup, because the stored fields already hold ApplicationUser values.
   */
  private fun createUserLoader(
    spec: AttributeSpec<ApplicationUser>,
    getter: (ArtificialTaskValues) -> ApplicationUser?
  ) = artificialTaskLoader(spec)
    .valueFunction { _, ctx -> getter(loadArtificialTaskFields(ctx)) }
    .build() as AttributeLoader<ApplicationUser>

  /**
   * Builds the issue type identity from the item's issue type id, turned into a string.
   */
  private fun issueTypeTrail(item: GenericItem): ItemIdentity? =
    item.issueTypeId()?.let { CoreIdentities.issueType(it.toString()) }

  /**
   * Every base value function calls this helper, so loading several attributes for one item means
   * one getTask call for each of them.
   */
  private fun loadArtificialTaskFields(ctx: ItemAttributeContext): ArtificialTaskValues = artificialTaskManager.getTask(ctx.itemId.longId).fields

  companion object {

    /**
     * Links to /browse/<key> under the context's base URL, with the key and the name HTML-encoded.
     */
    @JvmStatic
    private fun projectToHtml(project: Project, ctx: AttributeLoaderContext) = "<a href=\"" + ctx.baseUrl +
        "/browse/" + Util.htmlEncode(project.key) + "\" class=\"tinylink\">" + Util.htmlEncode(project.name) + "</a>"

    @JvmStatic
    internal fun projectCategoryName(project: Project): String? = project.projectCategory?.name
    /**
     * Hands the category to StatusCategoryProvider for rendering and gives null when the status
     * has no category.
     */
    @JvmStatic
    internal fun statusCategoryHtml(status: Status): String? = status.statusCategory?.let(StatusCategoryProvider::statusCategoryHtml)
    @JvmStatic
    internal fun statusCategoryId(status: Status): Long? = status.statusCategory?.id
    @JvmStatic
    internal fun statusCategoryAlias(status: Status): String? = status.statusCategory?.primaryAlias

    @JvmStatic
    private fun issueTypeToHtml(issueType: IssueType, ctx: AttributeLoaderContext): String {
      // The tooltip reads "Name - Description" with both parts encoded; the name Bug with the
      // description A problem gives "Bug - A problem".
      val title = issueType.nameTranslation.let {Util.htmlEncode(it) + Util.htmlEncode(" - " + issueType.descTranslation)}
      // The icon URL is appended directly to the base URL and shown as a 16x16 image, with the
      // encoded name as alt text.
      return "<img src=\"${ctx.baseUrl}${issueType.iconUrl}\" height=\"16\" width=\"16\" border=\"0\" align=\"absmiddle\" alt=\"${Util.htmlEncode(issueType.nameTranslation)}\" title=\"${title}\" />"
    }

    private fun priorityToHtml(priority: Priority, ctx: AttributeLoaderContext): String {
      val title = priority.nameTranslation.let {Util.htmlEncode(it) + Util.htmlEncode(" - " + priority.descTranslation)}
      // Built the same way as the issue type image, but from the priority's SVG icon URL.
      return """<img src="${ctx.baseUrl}${priority.svgIconUrl}" alt="${Util.htmlEncode(priority.nameTranslation)}" title="$title" width="16" height="16" border="0"align="absmiddle">"""
    }
  }

}
