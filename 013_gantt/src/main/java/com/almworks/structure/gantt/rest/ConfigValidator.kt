/*
 * Validates a Gantt configuration DTO and its slice overrides, returning a nested map of localized
 * error messages instead of throwing. checkConfig walks the base params and then each override,
 * and checkSingleSlice checks one override. Every check reports through checkField, which files a
 * failure under the path held in the currentSection stack, so setSection or pushSection must run
 * before the checks whose errors belong in that section. The errors map and the stack are instance
 * state that is never cleared, so one instance serves one validation run, and a later failure on
 * the same path overwrites an earlier message.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.jira.structure.api.util.LoggingUtils
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.calendar.WorkCalendarManager
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.almworks.structure.gantt.config.NamedLinkIdentity
import com.almworks.structure.gantt.links.LagTimeResolver
import com.almworks.structure.gantt.links.LinkDirection
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.rest.data.config.RestGanttConfigDto
import com.almworks.structure.gantt.rest.data.config.RestSliceDescription
import com.almworks.structure.gantt.rest.data.config.SliceQueryStructureType
import com.almworks.structure.gantt.rest.data.config.SliceQueryType
import com.almworks.structure.gantt.rest.data.config.parseQueryType
import com.almworks.structure.gantt.safe.SafePIManager
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.almworks.structure.gantt.util.JsonUtil
import com.atlassian.jira.config.IssueTypeManager
import com.atlassian.jira.issue.customfields.converters.DoubleConverter
import com.atlassian.jira.issue.customfields.impl.FieldValidationException
import com.atlassian.jira.issue.issuetype.IssueType
import com.atlassian.jira.issue.link.IssueLinkTypeManager
import com.atlassian.jira.jql.parser.JqlParseException
import com.atlassian.jira.jql.parser.JqlQueryParser
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.jira.util.I18nHelper
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableMultimap
import com.google.common.collect.ImmutableSet
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.common.collect.Sets
import org.apache.commons.lang3.StringUtils
import org.jetbrains.annotations.Contract
import org.slf4j.Logger
import java.time.ZoneId
import java.util.Optional
import java.util.Stack
import java.util.concurrent.TimeUnit
import java.util.function.Supplier
import java.util.stream.Collectors

private const val MIN_STORY_POINTS_RATIO: Double = 0.001
private const val CUSTOM_COLOR_APPEARANCE: Int = -1
/**
 * Cap for the default original estimate, in hours. validateWorkEstimates converts it to
 * milliseconds (10000 h = 36,000,000,000 ms), and both tooBig messages show it as a parameter.
 */
private const val MAX_DEFAULT_ESTIMATE_HOURS: Long = 10000

/**
 * Matches six hex digits with an optional leading '#': "#1a2B3c" and "1a2B3c" match, while "#abc"
 * and "#1a2B3c4" do not.
 */
private val CUSTOM_COLOR_REGEX = "^#?[0-9A-Fa-f]{6}$".toRegex()

/**
 * The constructor dependencies are only read. The mutable state is errors and currentSection, and
 * issueLinkTypeManager is used once, to build the linkTypes snapshot.
 */
class ConfigValidator(
    private val helper: StructurePluginHelper,
    private val attributeSpecValidator: AttributeSpecValidator,
    private val jqlQueryParser: JqlQueryParser,
    private val i18n: I18nHelper,
    private val issueTypeManager: IssueTypeManager,
    issueLinkTypeManager: IssueLinkTypeManager,
    private val workCalendarManager: WorkCalendarManager,
    private val doubleConverter: DoubleConverter,
    private val idFactory: GanttIdFactory,
    private val piManager: SafePIManager,
    private val jiraAgile: GreenHopperIntegration,
    private val darkFeatures: GanttDarkFeatures
) : GanttValidationSupport {
    // Root of the result tree. Keys are field names or section names, and a section name maps to a
    // nested map built by checkField. checkConfig and checkSingleSlice return this map itself, so
    // callers get the live map.
    private val errors: HashMap<String, Any> = HashMap()
    // Path of section names under which checkField files errors, with the root first. It stays as
    // the last setSection or pushSection left it, so it must be reset before each group of checks.
    private val currentSection = Stack<String>()
    // Read once at construction. Link ids are validated later against this snapshot, not against a
    // fresh lookup.
    private val linkTypes: Collection<NamedLinkIdentity> = getLinkTypes(issueLinkTypeManager)
    // Turns a FieldValidationException or a null converter result into an empty Optional, so
    // checkValueField reports the value as invalid instead of failing.
    private val doubleParser: (String?) -> Optional<Double> = { it: String? ->
        try {
            Optional.ofNullable(doubleConverter.getDouble(it))
        } catch (e: FieldValidationException) {
            Optional.empty()
        }
    }
    // A null input gives an empty result. A NumberFormatException from parseLinkType also gives an
    // empty result, which callers report as an invalid dependency.
    private val linkTypeIdentityParser: (String?) -> Optional<ItemIdentity> = { it: String? ->
        try {
            Optional.ofNullable(it?.let { idFactory.parseLinkType(it) })
        } catch (e: NumberFormatException) {
            Optional.empty()
        }
    }

    // Maps every issue link type through a closure into a NamedLinkIdentity. The list feeds
    // linkIdExists, the conflict check and the link names in direction-conflict messages.
    private fun getLinkTypes(issueLinkTypeManager: IssueLinkTypeManager): Collection<NamedLinkIdentity> {
        return issueLinkTypeManager.issueLinkTypes.stream()
            .map(ConfigValidatorGetLinkTypesClosure)
            .collect(Collectors.toList())
    }

    // Order matters here. The name check runs with whatever the section stack holds, which is
    // empty on a fresh instance, so that error lands at the top level. setSection then switches to
    // "params" for all base parameter checks, and lag times are checked only when useDependencies
    // is true. Permissions and overrides each reset the section. The cross-slice direction check
    // runs last because it needs every override. An empty returned map means nothing failed.
    fun checkConfig(config: RestGanttConfigDto): Map<String, Any> {
        checkField(
            isValidConfigName(config.name), "name"
        ) { getTextInCurrentUserLocale("s.gantt.config.dialog.name.empty") }
        setSection("params")
        checkValueField(
            config.params, "resourceCapacity",
            doubleParser, ConfigValidatorCheckConfigClosure2,
            getTextInCurrentUserLocale("s.gantt.config.dialog.resourceCapacity.empty"),
            getTextInCurrentUserLocale("s.gantt.config.dialog.resourceCapacity.invalid")
        )
        checkValueField(
            config.params, "resourceTimeZone",
            timezoneParser, ConfigValidatorCheckConfigClosure3,
            getTextInCurrentUserLocale("s.gantt.config.dialog.resourceTimeZone.empty"),
            getTextInCurrentUserLocale("s.gantt.config.dialog.resourceTimeZone.invalid")
        )
        // Calendar ids must parse as Long and name an existing calendar bean. A missing id gives
        // the noneSelected message and an unknown id gives the invalid message.
        checkValueField(
            config.params, "viewCalendarId", longParser,
            { aLong: Long -> calendarIdExists(aLong) },
            getTextInCurrentUserLocale("s.gantt.config.dialog.viewCalendar.noneSelected"),
            getTextInCurrentUserLocale("s.gantt.config.dialog.viewCalendar.invalid")
        )
        checkValueField(
            config.params, "resourceCalendarId", longParser,
            { aLong: Long -> calendarIdExists(aLong) },
            getTextInCurrentUserLocale("s.gantt.config.dialog.resourceCalendar.noneSelected"),
            getTextInCurrentUserLocale("s.gantt.config.dialog.resourceCalendar.invalid")
        )
        validateWorkEstimates(config.params)
        validateDependencies(config.params)
        if (isUseDependencies(config.params)) {
            validateDependencyLagTimes(config.params)
        }
        validateManualScheduling(config.params)
        validateFixedDuration(config.params)
        validateResourceAssignment(config.params)
        validateProgressCalculation(config.params)
        validateMaxUnits(config.params)
        validateLevelingPriority(config.params)
        validateCustomColor(config.params)
        validateTimeline(config.params)
        // A non-empty owner name must resolve to a user. An empty or missing name is accepted and
        // leaves owner null.
        var owner: ApplicationUser? = null
        if (config.permissions != null) {
            val isOwnerNameEmpty = StringUtils.isEmpty(config.permissions.ownerName)
            if (!isOwnerNameEmpty) {
                owner = helper.userManager.getUserByName(config.permissions.ownerName)
            }
            setSection("permissions")
            checkField(
                isOwnerNameEmpty || owner != null, "owner"
            ) { getTextInCurrentUserLocale("s.gantt.config.dialog.owner.invalid") }
        }
        // setSection inside the loop resets the stack on each pass, because checkSlice pushes the
        // index and "params" without popping them.
        config.overrides.forEachIndexed { index, slice ->
            setSection("overrides")
            checkSlice(index, slice)
        }
        checkCrossSliceDependencyDirectionConflicts(config.params, config.overrides)
        return errors
    }

    // Validates one override as if it sat at position index, so its errors are filed under
    // overrides/<index>. It shares the errors map with any earlier call on this instance.
    fun checkSingleSlice(index: Int, slice: RestSliceDescription): Map<String, Any> {
        setSection("overrides")
        checkSlice(index, slice)
        return errors
    }

    // Name and query are always checked. The parameter checks run only when the section list is
    // non-empty and has no duplicates, and each one runs only for a section the slice lists.
    // Unlike the base config, lag times are checked whenever their section is listed, whatever
    // useDependencies says. validateType runs only here, and validateTimeline never runs for
    // slices.
    private fun checkSlice(index: Int, slice: RestSliceDescription) {
        // Pushed on top of "overrides", so errors land under overrides/<index>/... Nothing pops
        // it; the caller's next setSection clears it.
        pushSection(index.toString())
        checkField(
            isValidSliceName(slice.name), "name"
        ) { getTextInCurrentUserLocale("s.gantt.config.dialog.slice.name.empty") }
        validateSliceQuery(slice)
        // Stops here when sections is empty or has a duplicate, and the parameter checks are not
        // run.
        if (!validateSliceSections(slice.sections)) {
            return
        }

        // From here errors go to overrides/<index>/params/<field>. For example, a bad maxCapacity
        // in the third slice lands at overrides/2/params/maxCapacity.
        pushSection("params")
        if (slice.containsSection(GanttConfigKeys.SliceSection.WORK_ESTIMATES)) {
            validateWorkEstimates(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.DEPENDENCIES)) {
            validateDependencies(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.DEPENDENCY_LAG_TIME)) {
            validateDependencyLagTimes(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.MANUAL_SCHEDULING)) {
            validateManualScheduling(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.FIXED_DURATION)) {
            validateFixedDuration(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.RESOURCE_ASSIGNMENT)) {
            validateResourceAssignment(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.TASK_SETTINGS)) {
            validateMaxUnits(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.LEVELING_PRIORITY)) {
            validateLevelingPriority(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.PROGRESS_CALCULATION)) {
            validateProgressCalculation(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.TYPE)) {
            validateType(slice.params)
        }
        if (slice.containsSection(GanttConfigKeys.SliceSection.APPEARANCE)) {
            validateCustomColor(slice.params)
        }
    }

    // progressSpec is optional. When it is set it must deserialize and pass
    // isValidConfigurableSpec; otherwise the number-type message is filed.
    private fun validateProgressCalculation(params: Map<String, Any?>) {
        checkNullableAttributeSpec(params, "progressSpec", "s.gantt.config.dialog.spec.invalid.type.number")
    }

    // maxCapacity is required, must parse as a double and is checked by a closure. maxCapacitySpec
    // is optional.
    private fun validateMaxUnits(params: Map<String, Any?>) {
        checkValueField(
            params,
            "maxCapacity",
            doubleParser,
            AbstractConfigValidatorValidateMaxUnitsClosure,
            getTextInCurrentUserLocale("s.gantt.config.dialog.maxCapacity.empty"),
            getTextInCurrentUserLocale("s.gantt.config.dialog.maxCapacity.invalid")
        )
        checkNullableAttributeSpec(
            params,
            "maxCapacitySpec",
            "s.gantt.config.dialog.spec.invalid.type.number"
        )
    }

    // A rank spec in levelingPrioritySpec makes the integer levelingPriority unnecessary. When the
    // spec is absent or is not a rank spec, the integer is required, must parse, and is checked by
    // a closure.
    private fun validateLevelingPriority(params: Map<String, Any?>) {
        val spec = checkNullableAttributeSpec(
            params,
            "levelingPrioritySpec",
            "s.gantt.config.dialog.spec.invalid.type.priority"
        )
        if (!spec.isPresent || !attributeSpecValidator.isRankSpec(spec.get())) {
            checkValueField(
                params,
                "levelingPriority",
                intParser,
                AbstractConfigValidatorValidateLevelingPriorityClosure,
                getTextInCurrentUserLocale("s.gantt.config.dialog.levelingPriority.empty"),
                getTextInCurrentUserLocale("s.gantt.config.dialog.levelingPriority.invalid")
            )
        }
    }

    // Dispatches on the parsed query type. Any type that parseQueryType does not map to one of
    // these three files the unknown-query error.
    private fun validateSliceQuery(slice: RestSliceDescription) {
        val query = slice.query
        when (parseQueryType(query.type)) {
            SliceQueryType.JQL -> validateJql(query.query)
            SliceQueryType.ISSUE_TYPES -> validateIssueTypes(query.issueTypes)
            SliceQueryType.STRUCTURE_TYPE -> validateStructureTypes(query.structureType)
            else -> checkField(
                false, "query", getTextInCurrentUserLocale("s.gantt.config.dialog.slice.query.unknown")
            )
        }
    }

    // Returns false after the first problem: an empty list, or the first repeated name. For
    // example, ["A","B","A"] reports a duplicate of "A". Set.add returning false is the duplicate
    // signal.
    private fun validateSliceSections(sections: List<String>): Boolean {
        if (sections.isEmpty()) {
            checkField(
                false, "sections", getTextInCurrentUserLocale("s.gantt.config.dialog.slice.sections.empty")
            )
            return false
        }
        val uniqueSections = Sets.newHashSetWithExpectedSize<String>(sections.size)
        for (section in sections) {
            if (!checkField(
                    uniqueSections.add(section),
                    "sections"
                ) { getTextInCurrentUserLocale("s.gantt.config.dialog.slice.sections.duplicate", section) }
            ) {
                return false
            }
        }
        return true
    }

    // A blank query gets the empty message. Otherwise the parser's own localized message is used,
    // so the user sees where the JQL fails. Only JqlParseException is caught.
    private fun validateJql(queryText: String?) {
        var queryError: String? = null
        if (StringUtils.isBlank(queryText)) {
            queryError = getTextInCurrentUserLocale("s.gantt.config.dialog.slice.query.empty")
        } else {
            try {
                jqlQueryParser.parseQuery(queryText)
            } catch (e: JqlParseException) {
                queryError = e.parseErrorMessage.getLocalizedErrorMessage(i18n)
            }
        }
        if (queryError != null) {
            checkField(false, "query", queryError)
        }
    }

    // Each id is looked up on its own. A lookup exception is logged at debug level and treated
    // like a missing type. All failures share the "query" key, so only the last unknown id's
    // message survives.
    private fun validateIssueTypes(issueTypeIds: List<String>?) {
        val key = "query"
        if (issueTypeIds.isNullOrEmpty()) {
            checkField(
                false, key, getTextInCurrentUserLocale("s.gantt.config.dialog.slice.query.noIssueTypes")
            )
        } else for (issueTypeId in issueTypeIds) {
            var issueType: IssueType? = null
            try {
                issueType = issueTypeManager.getIssueType(issueTypeId)
            } catch (e: Exception) {
                LoggingUtils.warnExceptionIfDebug(logger, "Failed to obtain issue type for ID: $issueTypeId", e)
            }
            checkField(issueType != null, key) {
                getTextInCurrentUserLocale(
                    "s.gantt.config.dialog.slice.query.unknownIssueType",
                    issueTypeId
                )
            }
        }
    }

    // structureType must equal the typeId of one of the SliceQueryStructureType values; any other
    // value gets the noStructureType error.
    private fun validateStructureTypes(structureType: Int?) {
        val queryError = getTextInCurrentUserLocale("s.gantt.config.dialog.slice.query.noStructureType")
        checkField(
            SliceQueryStructureType.values()
                .map { obj: SliceQueryStructureType -> obj.typeId }
                .contains(structureType), "query", queryError
        )
    }

    // For each link-type key present, parses the primary id plus the additional ids, requires each
    // to be an existing link type, and rejects repeated ids. Two closures then record the selected
    // link types into builder and linkName2FirstUsedLinkTypeKey. A builder key holding more than
    // one value is a conflict, and only the first such key is reported, on the field stored for it
    // in linkName2FirstUsedLinkTypeKey. When no key is present, the "unset" error goes on
    // useDependencies.
    private fun checkDependencyTypeConflicts(params: Map<String, Any?>) {
        val builder = ImmutableMultimap.builder<String, String>()
        val linkName2FirstUsedLinkTypeKey: MutableMap<String, String> = HashMap()
        var anyDependencyDefined = false
        for (key in GanttConfigKeys.LINK_TYPE_KEYS) {
            if (params.containsKey(key)) {
                anyDependencyDefined = true
                val dependencyTypeI18n: String = getDependencyTypeI18N(key)
                val linkIds = checkDependencyField(
                    params, key,
                    linkTypeIdentityParser, { linkId: ItemIdentity -> linkIdExists(linkId, linkTypes) },
                    getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.empty", dependencyTypeI18n),
                    getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.invalid", dependencyTypeI18n)
                )
                if (linkIds.isPresent) {
                    linkTypes.stream()
                        .filter(AbstractConfigValidatorCheckDependencyTypeConflictsClosure(linkIds.get()))
                        .forEach(
                            AbstractConfigValidatorCheckDependencyTypeConflictsClosure2(
                                builder, dependencyTypeI18n, linkName2FirstUsedLinkTypeKey, key
                            )
                        )
                    // Catches duplicates within one dependency type. Ids [a, b, a] give a set of
                    // size 2 against a list of 3, so the duplicate error is filed on that key.
                    val uniqueIds = Sets.newHashSet(linkIds.get())
                    checkField(
                        uniqueIds.size == linkIds.get().size,
                        key
                    ) { getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.duplicate") }
                }
            }
        }
        checkField(
            anyDependencyDefined, "useDependencies"
        ) {
            getTextInCurrentUserLocale(
                "s.gantt.config.dialog.dependencies.unset", getDependencyTypeI18N(
                    GanttConfigKeys.FS_LINK_TYPE_ID
                )
            )
        }
        // Nothing was selected, so there is no conflict to look for.
        if (!anyDependencyDefined) {
            return
        }
        val selectedLinksMap = builder.build()
        val firstConflict = selectedLinksMap.keys().stream().filter { k: String -> selectedLinksMap[k].size > 1 }
            .findFirst()
        if (firstConflict.isPresent) {
            val value = linkName2FirstUsedLinkTypeKey.getValue(firstConflict.get())
            checkField(
                false,
                value,
                getTextInCurrentUserLocale(
                    "s.gantt.config.dialog.dependencies.conflict", firstConflict.get(),
                    selectedLinksMap[firstConflict.get()].joinToString(", ")
                )
            )
        }
    }

    // Compares link directions between sections for each dependency type. Index 0 of the outer
    // loop is the base params and index k is override k-1. The inner loop covers every override
    // after the higher section, so with two overrides the pairs are (base, o0), (base, o1) and
    // (o0, o1). A link id configured in both sections with a different LinkDirection is an error.
    // It is filed under overrides/<lower>/params/<linkTypeKey> and names the higher section,
    // either the base or the slice name.
    private fun checkCrossSliceDependencyDirectionConflicts(
        params: Map<String, Any?>,
        overrides: List<RestSliceDescription>
    ) {
        for (linkTypeKeyIdx in GanttConfigKeys.LINK_TYPE_KEYS.indices) {
            val linkTypeKey = GanttConfigKeys.LINK_TYPE_KEYS[linkTypeKeyIdx]
            val directionKey = GanttConfigKeys.LINK_DIRECTION_KEYS[linkTypeKeyIdx]
            // Inclusive range giving overrides.size + 1 higher sections: the base plus each
            // override. The last one has no later override, so its inner loop is empty.
            for (higherSectionIdx in 0..overrides.size) {
                setSection("overrides")
                val higherSectionParams = if (higherSectionIdx == 0) params else overrides[higherSectionIdx - 1].params
                if (!higherSectionParams.containsKey(linkTypeKey)) {
                    continue
                }
                val higherSectionLinks = configuredLinks(
                    linkTypeKey, directionKey, higherSectionParams
                )
                for (lowerSectionIdx in higherSectionIdx until overrides.size) {
                    val lowerSectionParams = overrides[lowerSectionIdx].params
                    if (!lowerSectionParams.containsKey(linkTypeKey)) {
                        continue
                    }
                    // Rebuilds the path for the lower override on each pass, because the previous
                    // pass left its index on the stack.
                    setSection("overrides")
                    pushSection(lowerSectionIdx.toString())
                    pushSection("params")
                    val lowerSectionLinks = configuredLinks(
                        linkTypeKey, directionKey, lowerSectionParams
                    )
                    // Only ids configured in both sections are compared. A link set in just one of
                    // them never conflicts.
                    val sameLinks: Set<ItemIdentity> = Sets.intersection(
                        higherSectionLinks.keys, lowerSectionLinks.keys
                    )
                    val sliceName =
                        getSliceNameI18(if (higherSectionIdx > 0) overrides[higherSectionIdx - 1].name else null)
                    for (sameLinkId in sameLinks) {
                        // Falls back to an empty name when the id is not in the linkTypes
                        // snapshot.
                        val linkName = linkTypes
                            .firstOrNull { link: NamedLinkIdentity -> link.itemIdentity == sameLinkId }
                            ?.name ?: ""
                        checkField(
                            higherSectionLinks[sameLinkId] == lowerSectionLinks[sameLinkId], linkTypeKey
                        ) {
                            getTextInCurrentUserLocale(
                                "s.gantt.config.dialog.dependencies.direction.conflict",
                                linkName, sliceName
                            )
                        }
                    }
                }
            }
        }
    }

    // Which default estimate applies follows from three flags. Each flag is true only when the
    // param is the Boolean true; the string "true" counts as false. Original alone uses the
    // original default and custom alone uses the custom default. With both on,
    // preferCustomEstimate picks custom, otherwise original. At least one of the two sources must
    // be on.
    private fun validateWorkEstimates(params: Map<String, Any?>) {
        val useOriginalEstimate = params["useOriginalEstimate"] == true
        val useCustomEstimate = params["useCustomEstimate"] == true
        val preferCustomEstimate = params["preferCustomEstimate"] == true
        checkField(
            useOriginalEstimate || useCustomEstimate, "estimate"
        ) { getTextInCurrentUserLocale("s.gantt.config.dialog.estimate.noneSelected") }
        // Worked case: original=true, custom=true, prefer=false makes the original default apply
        // and not the custom one; prefer=true flips both.
        val isDefaultOriginalEstimateUsed = useOriginalEstimate && (!useCustomEstimate || !preferCustomEstimate)
        val isDefaultCustomEstimateUsed = useCustomEstimate && (!useOriginalEstimate || preferCustomEstimate)

        if (isDefaultOriginalEstimateUsed) {
            val estimate = checkValueField(
                params, "defaultEstimateTTms", longParser,
                ConfigValidatorValidateWorkEstimatesEstimateClosure(Companion),
                getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateTT.empty"),
                getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateTT.invalid")
            )
            // Upper bound: 10000 hours is 36,000,000,000 ms, so 36,000,000,001 gets the tooBig
            // error. This runs on any parsed value, even one the closure rejected, because
            // checkValueField returns the parse result either way.
            estimate.ifPresent { estimateValue: Long ->
                val isValid = estimateValue <= TimeUnit.HOURS.toMillis(MAX_DEFAULT_ESTIMATE_HOURS)
                checkField(
                    isValid, "defaultEstimateTTms"
                ) {
                    getTextInCurrentUserLocale(
                        "s.gantt.config.dialog.defaultEstimate.tooBig", MAX_DEFAULT_ESTIMATE_HOURS
                    )
                }
            }
        }

        // The custom estimate needs both a format and a customEstimateSpec. The message key for a
        // wrong spec type depends on whether the format's value format is NUMBER.
        if (useCustomEstimate) {
            val format = checkValueField(
                params,
                "customEstimateFormat",
                customEstimateFormatParser,
                AbstractConfigValidatorValidateWorkEstimatesFormatClosure,
                getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.empty"),
                getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.invalid")
            )

            format.ifPresent { f: CustomEstimateFormat<*> ->
                val customEstimateSpec = checkAttributeSpec(
                    params,
                    "customEstimateSpec",
                    this.errorMessageForDuration(f),
                    "s.gantt.config.dialog.spec.empty.customEstimate"
                )
                // Story points need a coefficient. When the custom default applies, they also need
                // a defaultEstimateSP whose product with the coefficient is at most 10000.0. For
                // example, 500 × 25.0 = 12500 fails and 400 × 25.0 = 10000 passes.
                if (f == CustomEstimateFormat.STORY_POINTS) {
                    val ratio = checkValueField(
                        params, "storyPointsCoefficient", doubleParser,
                        ConfigValidatorValidateWorkEstimatesRatioClosure3x1,
                        getTextInCurrentUserLocale("s.gantt.config.dialog.storyPointsCoefficient.empty"),
                        getTextInCurrentUserLocale("s.gantt.config.dialog.storyPointsCoefficient.invalid")
                    )
                    ratio.ifPresent(ConfigValidatorValidateWorkEstimatesClosure3x1(this))
                    // When the original estimate is preferred, the story-point default is not read
                    // at all, so leaving it out is not an error.
                    val estimate =
                        if (isDefaultCustomEstimateUsed) checkValueField(
                            params,
                            "defaultEstimateSP", longParser,
                            ConfigValidatorValidateWorkEstimatesEstimateClosure3x1(Companion),
                            getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateSP.empty"),
                            getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateSP.invalid")
                        ) else Optional.empty<Long>()
                    // Skipped when either value is absent.
                    if (estimate.isPresent && ratio.isPresent) {
                        val isValid = estimate.get()
                            .toDouble() * ratio.get() <= 10000.0
                        checkField(
                            isValid, "defaultEstimateSP"
                        ) {
                            getTextInCurrentUserLocale(
                                "s.gantt.config.dialog.defaultEstimate.tooBig", MAX_DEFAULT_ESTIMATE_HOURS
                            )
                        }
                    }
                } else {
                    // Other formats read the default from defaultEstimateCEms instead, again only
                    // when the custom default applies.
                    val estimate =
                        if (isDefaultCustomEstimateUsed) checkValueField(
                            params, "defaultEstimateCEms", longParser,
                            ConfigValidatorValidateWorkEstimatesEstimateClosure3x2(Companion),
                            getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateCE.empty"),
                            getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateCE.invalid")
                        ) else Optional.empty<Long>()
                    estimate.ifPresent(ConfigValidatorValidateWorkEstimatesClosure3x3(this))
                }

                // Once the spec has been read, a closure checks it against the chosen format.
                customEstimateSpec.ifPresent(ConfigValidatorValidateWorkEstimatesClosure3x4(this, f))
            }
        }
    }

    // Called from closures outside this class. DURATION_STRING needs a spec whose value class is a
    // String, and every other format needs a Number. A spec with ValueFormat.ANY passes either
    // way. The error is filed on formatFieldKey.
    internal fun validateFormat(formatFieldKey: String, spec: AttributeSpec<*>, formatValue: CustomEstimateFormat<*>) {
        if (formatValue == CustomEstimateFormat.DURATION_STRING) {
            checkField(
                spec.`is`(ValueFormat.ANY) || String::class.java.isAssignableFrom(spec.format.valueClass),
                formatFieldKey
            ) {
                getTextInCurrentUserLocale(
                    "s.gantt.config.dialog.attributeFormat.invalid.type.text"
                )
            }
        } else {
            checkField(
                spec.`is`(ValueFormat.ANY) || Number::class.java.isAssignableFrom(spec.format.valueClass), formatFieldKey
            ) {
                getTextInCurrentUserLocale(
                    "s.gantt.config.dialog.attributeFormat.invalid.type.number"
                )
            }
        }
    }

    // An absent spec is never an error here, because a null empty-message key makes
    // checkAttributeSpec accept it.
    private fun checkNullableAttributeSpec(
        params: Map<String, Any?>,
        field: String,
        invalidMessage: String
    ): Optional<AttributeSpec<*>> {
        return checkAttributeSpec(params, field, invalidMessage, null)
    }

    // invalidMessage and emptyMessage are i18n keys, not text. Reads params[field] as a JSON
    // string. An unset or blank value means empty, which is an error only when emptyMessage is
    // given. A set spec must convert through GanttAttributeUtils and pass isValidConfigurableSpec.
    // The converted spec is returned even when it failed that check, so callers may still validate
    // it further. A value that is not a String (ClassCastException) or bad JSON gives the generic
    // invalid-spec message.
    private fun checkAttributeSpec(
        params: Map<String, Any?>,
        field: String,
        invalidMessage: String,
        emptyMessage: String?,
        additionalFormats: Map<String, ValueFormat<*>> = emptyMap()
    ): Optional<AttributeSpec<*>> {
        try {
            val specJson = params[field] as String?
            val spec = getSpec(specJson)
            if (spec == null) {
                checkField(
                    emptyMessage == null, field
                ) { getTextInCurrentUserLocale(emptyMessage) }
                return Optional.empty()
            }
            val attributeSpec = GanttAttributeUtils.fromRestSpec(
                spec,
                additionalFormats
            )
            checkField(
                attributeSpec != null &&
                        attributeSpecValidator.isValidConfigurableSpec(attributeSpec), field
            ) { getTextInCurrentUserLocale(invalidMessage) }
            return Optional.ofNullable<AttributeSpec<*>>(attributeSpec)
        } catch (e: AttributeSpecDeserializationError) {
            checkField(
                false, field, getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid")
            )
            return Optional.empty()
        } catch (e: ClassCastException) {
            checkField(
                false, field, getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid")
            )
            return Optional.empty()
        }
    }

    // Dependency types are checked only when useDependencies is exactly Boolean true.
    private fun validateDependencies(params: Map<String, Any?>) {
        if (isUseDependencies(params)) {
            checkDependencyTypeConflicts(params)
        }
    }

    // Every lag-time key is optional. A set value must parse as Long, pass a closure, and satisfy
    // LagTimeResolver.isValidLagTime; otherwise the too-big message quotes MAX_LAG_TIME_HOURS.
    private fun validateDependencyLagTimes(params: Map<String, Any?>) {
        for (linkLagTimeKey in GanttConfigKeys.LINK_LAG_TIME_KEYS) {
            val optional = checkNullableValueField(
                params, linkLagTimeKey, longParser, AbstractConfigValidatorValidateDependencyLagTimesClosure,
                getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.lagTime.invalid")
            )
            optional.ifPresent { lagTime: Long ->
                val validLagTime = LagTimeResolver.isValidLagTime(lagTime)
                checkField(
                    validLagTime, linkLagTimeKey
                ) { getTextInCurrentUserLocale("s.gantt.dependency.lag.too-big", LagTimeResolver.MAX_LAG_TIME_HOURS) }
            }
        }
    }

    // Pairs the i-th link id with the i-th direction, each read as a primary value plus additional
    // values. Unequal counts are an error, and only the first min(ids, directions) pairs are kept,
    // so 3 ids and 2 directions give 2 entries. A repeated id keeps the later direction. An empty
    // map comes back when either list is absent.
    private fun configuredLinks(
        linkTypeKey: String,
        directionKey: String,
        params: Map<String, Any?>
    ): Map<ItemIdentity, LinkDirection> {
        val dependencyTypeI18n: String = getDependencyTypeI18N(linkTypeKey)
        val linkIds = checkDependencyField(
            params, linkTypeKey, linkTypeIdentityParser, AbstractConfigValidatorConfiguredLinksLinkIdsClosure,
            getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.empty", dependencyTypeI18n),
            getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.invalid", dependencyTypeI18n)
        )
        val linkDirections = checkDependencyField(
            params, directionKey, linkDirectionParser, AbstractConfigValidatorConfiguredLinksLinkDirectionsClosure,
            getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.invalid", dependencyTypeI18n),
            getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.invalid", dependencyTypeI18n)
        )
        val result = Maps.newHashMap<ItemIdentity, LinkDirection>()
        if (linkIds.isPresent && linkDirections.isPresent) {
            checkField(
                linkIds.get().size == linkDirections.get().size,
                linkTypeKey
            ) {
                getTextInCurrentUserLocale(
                    "s.gantt.config.dialog.dependencies.invalid", dependencyTypeI18n
                )
            }
            for (idx in 0 until minOf(linkIds.get().size, linkDirections.get().size)) {
                result[linkIds.get()[idx]] = linkDirections.get()[idx]
            }
        }
        return result
    }

    // Runs only when allowManualScheduling is Boolean true. The three keys are visited in the
    // ImmutableSet's insertion order, so the start spec is seen before the finish spec.
    private fun validateManualScheduling(params: Map<String, Any?>) {
        val allowManualScheduling = params["allowManualScheduling"] == true
        if (!allowManualScheduling) {
            return
        }
        val dateSpecs = ImmutableSet.of(
            "startDateSpec", "finishDateSpec",
            "deadlineSpec"
        )
        // error collects any failed date spec. empty stays true until one valid spec is seen.
        // startOrFinishSpec holds the first valid start or finish spec for the same-attribute
        // comparison.
        var error = false
        var empty = true
        var startOrFinishSpec: AttributeSpec<*>? = null
        for (key in dateSpecs) {
            val jsonSpec = params[key] as String?
            try {
                val spec = getSpec(jsonSpec)
                if (spec == null) {
                    continue
                }

                val isValidDateSpec = checkField(
                    checkDateSpec(spec), key
                ) { getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid.type.date") }
                error = error or !isValidDateSpec
                if (isValidDateSpec) {
                    empty = false
                    // A valid deadline spec counts toward non-empty but takes no part in the
                    // start/finish comparison.
                    if (!("startDateSpec" == key ||
                                "finishDateSpec" == key)) {
                        continue
                    }

                    val attributeSpec = GanttAttributeUtils.fromRestSpec(spec)
                    // The first valid start-or-finish spec is stored. A second one, the finish
                    // spec given the order, must not equal it, so start and finish cannot use the
                    // same attribute.
                    if (startOrFinishSpec == null) {
                        startOrFinishSpec = attributeSpec
                        continue
                    }
                    error = error or !checkField(
                        startOrFinishSpec != attributeSpec,
                        "finishDateSpec"
                    ) {
                        getTextInCurrentUserLocale(
                            "s.gantt.config.dialog.finishDateSpec.sameAsStart"
                        )
                    }
                }
            } catch (e: AttributeSpecDeserializationError) {
                checkField(
                    false, key, getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid")
                )
                error = true
            }
        }

        val useSprintForManualScheduling = params["useSprintForManualScheduling"] == true
        if (useSprintForManualScheduling) {
            validateBacklogBoard(params)
        }

        // After any spec error the missing-spec check is skipped, so a broken spec does not also
        // trigger the empty message.
        if (error) return

        // With no valid date spec at all, manual scheduling is rejected unless sprints are used
        // for it.
        checkField(
            !empty || useSprintForManualScheduling, "startDateSpec"
        ) { getTextInCurrentUserLocale("s.gantt.config.dialog.spec.empty.startDateSpec") }
    }

    // The board id is optional. When it is set it must parse as Long and be non-negative;
    // isValidSprintBoardId checks only the sign.
    private fun validateBacklogBoard(params: Map<String, Any?>) {
        checkNullableValueField(
            params, "sprintBacklogBoard", longParser,
            { boardId: Long -> isValidSprintBoardId(boardId) },
            getTextInCurrentUserLocale("s.gantt.config.dialog.sprintBacklogBoard.invalid")
        )
    }

    // The format is required and the spec is optional. A spec that was read is matched against the
    // format by a closure.
    private fun validateFixedDuration(params: Map<String, Any?>) {
        val format = checkValueField(
            params,
            "fixedDurationFormat",
            customEstimateFormatParser,
            ConfigValidatorValidateFixedDurationFormatClosure,
            getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.empty"),
            getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.invalid")
        )
        format.ifPresent { f: CustomEstimateFormat<*> ->
            val fixedDurationSpec = checkNullableAttributeSpec(
                params,
                "fixedDurationSpec",
                this.errorMessageForDuration(f)
            )
            fixedDurationSpec.ifPresent(
                ConfigValidatorValidateFixedDurationClosure1x1(
                    this, f
                )
            )
        }
    }

    private fun validateResourceAssignment(params: Map<String, Any?>) {
        checkNullableAttributeSpec(params, "resourcesSpec", "s.gantt.config.dialog.spec.invalid.type.user")
    }

    // An absent type is accepted. A set type must be recognised by BarType.getTypeOf.
    private fun validateType(params: Map<String, Any?>) {
        val stringType = params["type"] as String?
        checkField(
            stringType == null || BarType.getTypeOf(stringType) != null, "type"
        ) { getTextInCurrentUserLocale("s.gantt.config.dialog.type.invalid") }
    }

    // Only the custom appearance, id -1, carries a colour to check. appearanceId is parsed with
    // toInt, which throws NumberFormatException for non-numeric text and is not caught here. A
    // null colour is accepted.
    private fun validateCustomColor(params: Map<String, Any?>) {
        val appearance = (params["appearanceId"] as String?)?.toInt()
        if (appearance == null || appearance != -1) {
            return
        }
        val customColor = params["appearanceCustomColor"] as String?
        checkField(
            customColor == null || CUSTOM_COLOR_REGEX.matches(customColor),
            "appearanceCustomColor"
        ) { getTextInCurrentUserLocale("s.gantt.config.dialog.appearance.custom.color.invalid") }
    }

    // Checks the PI list settings only when the SAFe lists feature is enabled and the timeline has
    // enableSAFe on. pushSection nests the errors under the current section, which is
    // params/timeline in checkConfig, and popSection restores it.
    private fun validateTimeline(params: Map<String, Any?>) {
        @Suppress("UNCHECKED_CAST")
        val timelineParams = params["timeline"] as? Map<String, String>
            ?: return // timeline params are not set, nothing to check

        if (darkFeatures.isEnabled(GanttFeature.ENABLE_SAFE_PI_LISTS) && !isTimelineDisabled(timelineParams)) {
            pushSection("timeline")
            listOf(
                "additionalLineListId" to "additionalLineBoardId",
                "upperLineListId" to "upperLineBoardId",
                "bottomLineListId" to "bottomLineBoardId"
            ).forEach { (listKey, boardKey) ->
                validatePIList(timelineParams, listKey, boardKey)
            }
            popSection()
        }
    }

    // An empty map, or getSingleParameterBoolean returning false for enableSAFe, counts as
    // disabled.
    private fun isTimelineDisabled(timelineParams: Map<String, String>) =
        timelineParams.isEmpty()
                || !StructureUtil.getSingleParameterBoolean(timelineParams, "enableSAFe")

    // A list value of null or "none" needs no check, and "board" defers to the board id. Anything
    // else is taken as a numeric PI list id that must exist in piManager; non-numeric text makes
    // toLong throw.
    private fun validatePIList(
        timelineParams: Map<String, String>,
        listKey: String,
        boardKey: String
    ) {
        val listParam = timelineParams[listKey]
        when {
            listParam == null -> {
                //list parameter is not provided
            }
            listParam == "none" -> {
                //nothing is configured. nothing to check.
            }
            listParam == "board" -> {
                validatePIBoard(timelineParams, boardKey)
            }
            else -> {
                val listId = listParam.toLong()
                checkField(
                    piManager[listId] != null, listKey
                ) { getTextInCurrentUserLocale("s.gantt.config.dialog.safe.no-pi-list") }
            }
        }
    }

    // A missing board id is an error. A set one must resolve through jiraAgile to a board for the
    // current user.
    private fun validatePIBoard(timelineParams: Map<String, String>, boardKey: String) {
        val boardId = timelineParams[boardKey]?.toLong()
        if (boardId == null) {
            checkField(
                false, boardKey
            ) { getTextInCurrentUserLocale("s.gantt.config.dialog.safe.board-not-set") }
        } else {
            val rapidView = jiraAgile.getRapidView(
                StructureAuth.getUser(), boardId
            )
            checkField(
                rapidView != null, boardKey
            ) { getTextInCurrentUserLocale("s.gantt.config.dialog.safe.no-board") }
        }
    }

    // Core of all reporting. On failure it walks currentSection from the root, creating or reusing
    // a nested map for each name, and stores the message under field in the innermost map. For
    // example, stack [overrides, 1, params] and field maxCapacity give
    // errors[overrides][1][params][maxCapacity]. A second failure on the same path overwrites the
    // first. The condition is returned unchanged so callers can branch on it.
    @Contract("false, _, _ -> false; true, _, _ -> true")
    private fun checkField(condition: Boolean, field: String, errorMessage: String): Boolean {
        if (!condition) {
            if (!currentSection.isEmpty()) {
                var sectionErrors: MutableMap<String, Any> = errors
                for (sectionName in currentSection) {
                    sectionErrors = sectionErrors.computeIfAbsent(
                        sectionName, AbstractConfigValidatorCheckFieldClosure
                    ) as MutableMap<String, Any>
                }
                sectionErrors[field] = errorMessage
            } else {
                errors[field] = errorMessage
            }
        }
        return condition
    }

    // Supplier overload: the message is built only when the condition fails, which avoids a
    // localisation lookup on success. It is internal so that closures outside this class can use
    // it.
    internal fun checkField(condition: Boolean, field: String, errorMessageSupplier: Supplier<String>): Boolean {
        if (!condition) {
            checkField(false, field, errorMessageSupplier.get())
        }
        return condition
    }

    // For required string fields. A non-String or blank value gets emptyMessage and an empty
    // result. Otherwise the value is parsed, and a parse failure or a validator rejection gets
    // invalidMessage. The parse result is returned even when the validator rejected it, so callers
    // can run follow-up checks such as the estimate upper bounds.
    private fun <T : Any> checkValueField(
        params: Map<String, Any?>,
        fieldKey: String,
        parser: (String?) -> Optional<T>,
        validator: (T) -> Boolean,
        emptyMessage: String,
        invalidMessage: String
    ): Optional<T> {
        val objectValue = params[fieldKey]
        val stringValue = if (objectValue is String) objectValue else null
        if (!checkField(!StringUtils.isBlank(stringValue), fieldKey, emptyMessage)) {
            return Optional.empty()
        } else {
            val maybeResult = parser(stringValue)
            checkField(maybeResult.isPresent && validator(maybeResult.get()), fieldKey, invalidMessage)
            return maybeResult
        }
    }

    // Optional variant: a missing, null or blank value is accepted with an empty result, and a
    // non-String value is invalid. A set value is parsed and validated as in checkValueField.
    private fun <T : Any> checkNullableValueField(
        params: Map<String, Any?>,
        fieldKey: String,
        parser: (String?) -> Optional<T>,
        validator: (T) -> Boolean,
        invalidMessage: String
    ): Optional<T> {
        val o = params[fieldKey]
        if (o == null) {
            return Optional.empty()
        } else {
            if (o !is String) {
                checkField(false, fieldKey, invalidMessage)
                return Optional.empty()
            }
            val stringValue = o
            return if (StringUtils.isBlank(stringValue)) {
                Optional.empty()
            } else {
                val maybeResult = parser(stringValue)
                checkField(maybeResult.isPresent && validator(maybeResult.get()), fieldKey, invalidMessage)
                maybeResult
            }
        }
    }

    // Returns the primary value followed by any additional values from the array field. It is
    // empty when the primary value is missing or fails to parse, and in that case the array is not
    // read.
    private fun <T : Any> checkDependencyField(
        params: Map<String, Any?>, fieldKey: String, parser: (String?) -> Optional<T>,
        validator: (T) -> Boolean,
        emptyMessage: String, invalidMessage: String
    ): Optional<List<T>> {
        val singleResult = checkValueField(params, fieldKey, parser, validator, emptyMessage, invalidMessage)
        return singleResult.flatMap { value: T ->
            val builder = ImmutableList.builder<T>()
            builder.add(value)
            val optional1 = checkDependencyArrayField(params, fieldKey, parser, validator, invalidMessage)
            optional1.ifPresent(AbstractConfigValidatorCheckDependencyFieldClosure1x1(builder))
            val result = builder.build()
            if (result.size > 0) Optional.of(result) else Optional.empty()
        }
    }

    // The additional values live under the key from GanttConfigKeys.additionalDependencyKey, but
    // errors are filed on fieldKey so they appear beside the primary field. A missing key is fine.
    // A non-collection value, or an entry without any character above a space, ends the check with
    // an invalid error. Entries that fail parsing or validation are reported, but parsing
    // continues.
    private fun <T : Any> checkDependencyArrayField(
        params: Map<String, Any?>, fieldKey: String, parser: (String?) -> Optional<T>,
        validator: (T) -> Boolean,
        invalidMessage: String
    ): Optional<List<T>> {
        val key = GanttConfigKeys.additionalDependencyKey(fieldKey)
        if (!params.containsKey(key)) {
            return Optional.empty()
        }
        val objectValue = params[key]
        if (!checkField(objectValue is Collection<*>, fieldKey, invalidMessage)) {
            return Optional.empty()
        }
        @Suppress("UNCHECKED_CAST")
        val array = objectValue as Collection<String>?
        val result = Lists.newArrayList<T>()
        for (stringValue in array!!) {
            // Characters at or below code 32 (space and control characters) do not count, so "   "
            // or a lone tab is treated as empty.
            val hasContent = stringValue.chars().anyMatch { ch: Int -> ch > ' '.code }
            if (!checkField(hasContent, fieldKey, invalidMessage)) {
                return Optional.empty()
            }
            val maybeResult = parser(stringValue)
            checkField(maybeResult.isPresent && validator(maybeResult.get()), fieldKey, invalidMessage)
            maybeResult.ifPresent(AbstractConfigValidatorCheckDependencyArrayFieldClosure2(result))
        }
        return if (result.size > 0) Optional.of(result) else Optional.empty()
    }

    // Expression specs must pass isValidConfigurableSpec, and custom field specs must refer to an
    // existing field. Any other spec is accepted only with the TIME value format. A spec that will
    // not convert fails.
    private fun checkDateSpec(dateSpec: RestAttributeSpec): Boolean {
        val spec = GanttAttributeUtils.fromRestSpec(dateSpec) ?: return false
        if ("expr" == spec.id) {
            return attributeSpecValidator.isValidConfigurableSpec(spec)
        } else if ("customfield" == spec.id) {
            return attributeSpecValidator.fieldExists(spec)
        } else {
            return spec.format == ValueFormat.TIME
        }
    }

    // True when the calendar manager returns a bean for the id.
    private fun calendarIdExists(id: Long): Boolean {
        return workCalendarManager.getCalendarBean(id) != null
    }

    private fun pushSection(sectionName: String) {
        currentSection.push(sectionName)
    }

    private fun popSection() {
        currentSection.pop()
    }

    // Clears the whole path, so the next errors go directly under sectionName.
    private fun setSection(sectionName: String) {
        currentSection.removeAllElements()
        currentSection.push(sectionName)
    }

    // A null name means the base configuration and gets its own label; otherwise the slice name is
    // inserted into the message.
    private fun getSliceNameI18(sliceName: String?): String {
        return if (sliceName == null) getTextInCurrentUserLocale("s.gantt.config.slice.base.name") else getTextInCurrentUserLocale(
            "s.gantt.config.slice.name", sliceName
        )
    }

    // Maps the four link-type keys to message keys. Any other key gives null, which makes the !!
    // in getTextInCurrentUserLocale throw.
    private fun getDependencyTypeI18N(key: String): String {
        val map = ImmutableMap.of(
            GanttConfigKeys.FS_LINK_TYPE_ID, "s.gantt.dependency.type.+0",
            GanttConfigKeys.FF_LINK_TYPE_ID, "s.gantt.dependency.type.+1",
            GanttConfigKeys.SS_LINK_TYPE_ID, "s.gantt.dependency.type.+2",
            GanttConfigKeys.SF_LINK_TYPE_ID, "s.gantt.dependency.type.+3"
        )
        return getTextInCurrentUserLocale(map[key])
    }

    // Returns a message key, not text; checkAttributeSpec localises it.
    private fun errorMessageForDuration(f: CustomEstimateFormat<*>): String {
        return if (f.attributeValueFormat == ValueFormat.NUMBER) "s.gantt.config.dialog.spec.invalid.type.number"
        else "s.gantt.config.dialog.spec.invalid.type.text"
    }

    // Signals spec JSON that did not deserialize into a spec with both id and format. It is caught
    // in checkAttributeSpec and validateManualScheduling.
    private class AttributeSpecDeserializationError : Exception()

    // Null JSON means unset. A non-blank string that parses to null, or a spec lacking id or
    // format, throws. A blank string that parses to null is returned as null and so counts as
    // unset.
    @Throws(AttributeSpecDeserializationError::class)
    private fun getSpec(specJson: String?): RestAttributeSpec? {
        if (specJson == null) {
            return null
        }
        val spec: RestAttributeSpec? = JsonUtil.fromJson(specJson, RestAttributeSpec::class.java)
        if (spec == null && !StringUtils.isBlank(specJson) ||
            (spec != null && (spec.id == null || spec.format == null))
        ) {
            throw AttributeSpecDeserializationError()
        }
        return spec
    }

    // Shared with closures; a null key throws through the !!.
    fun getTextInCurrentUserLocale(key: String?, vararg parameters: Any?): String {
        return StructureUtil.getTextInCurrentUserLocale(key!!, *parameters)
    }

    // Every field except "name" counts as a section field for GanttValidationSupport.
    override fun isSectionField(field: String): Boolean {
        return "name" != field
    }

    // Only the sign is checked; whether the board exists is not looked up.
    private fun isValidSprintBoardId(boardId: Long): Boolean {
        return boardId >= 0
    }

    // The parsers are shared closures passed to the checkValueField family; an empty Optional from
    // one of them means the text did not parse.
    companion object {
        private val logger: Logger = createLogger(this)
        val longParser: (String?) -> Optional<Long> = AbstractConfigValidatorCompanionLongParserClosure
        val intParser: (String?) -> Optional<Int> = AbstractConfigValidatorCompanionIntParserClosure
        val linkDirectionParser: (String?) -> Optional<LinkDirection> = AbstractConfigValidatorCompanionLinkDirectionParserClosure
        val customEstimateFormatParser: (String?) -> Optional<CustomEstimateFormat<*>> =
            AbstractConfigValidatorCompanionCustomEstimateFormatParserClosure
        val timezoneParser: (String?) -> Optional<ZoneId> = AbstractConfigValidatorCompanionTimezoneParserClosure
        /**
         * Only a Boolean true enables dependencies; absent, false or the string "true" do not.
         */
        fun isUseDependencies(params: Map<String, Any?>): Boolean {
            return params["useDependencies"] == true
        }

        fun positiveAndGreaterThanZero(t: ItemIdentity): Boolean {
            return t.isLongId && t.longId > 0
        }

        /**
         * The id must be a positive long id that matches the long id of a known link type.
         */
        fun linkIdExists(it: ItemIdentity, linkTypes: Collection<NamedLinkIdentity>): Boolean {
            return positiveAndGreaterThanZero(it) && linkTypes.any { link: NamedLinkIdentity -> link.itemIdentity.longId == it.longId }
        }

        fun nonNegative(t: Long): Boolean {
            return t >= 0
        }

        /**
         * Accepts -1000000000 through 1000000000 inclusive. The upper test is < 1000000001, so
         * 1000000000 passes and 1000000001 fails.
         */
        fun isValidIntegerLevelingPriority(value: Number): Boolean {
            return -1000000000L <= value.toLong() && value.toLong() < 1000000000 + 1
        }

        fun positiveAndGreaterThanZero(doubleVal: Double): Boolean {
            return doubleVal > 0
        }

        /**
         * A name needs at least one character above a space, so null, "" and "   " are invalid.
         * Slice names follow the same rule.
         */
        fun isValidConfigName(name: String?): Boolean {
            return name != null && name.chars().anyMatch { ch -> ch > ' '.code }
        }

        fun isValidSliceName(name: String?): Boolean {
            return name != null && name.chars().anyMatch { ch -> ch > ' '.code }
        }
    }
}
