/*
 * Validates Gantt configuration slices sent over REST and collects localized error messages
 * instead of throwing. Errors go into the nested errors map under the path held in the section
 * stack. pushSection, popSection and setSection move that path, and checkField files a message
 * under it whenever its condition is false. checkSlice drives the check of one slice and runs a
 * validator for each section the slice lists. Subclasses supply query checks, backlog board
 * checks, decimal parsing and message lookup. The stack and the map are instance state, so the
 * path must be set before each check, and errors from every check build up in one instance.
 */
package com.almworks.structure.gantt.rest

import kotlin.text.Regex
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.jira.structure.api.util.JsonUtil
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.almworks.structure.gantt.config.NamedLinkIdentity
import com.almworks.structure.gantt.links.LagTimeResolver
import com.almworks.structure.gantt.links.LinkDirection
import com.almworks.structure.gantt.rest.data.config.RestSliceDescription
import com.almworks.structure.gantt.rest.data.config.SliceQueryType
import com.almworks.structure.gantt.rest.data.config.parseQueryType
import com.almworks.structure.gantt.settings.GanttFeatures
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.atlassian.annotations.PublicApi
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableMultimap
import com.google.common.collect.ImmutableSet
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.common.collect.Sets
import org.apache.commons.lang3.StringUtils
import org.jetbrains.annotations.Contract
import java.time.ZoneId
import java.util.Optional
import java.util.Stack
import java.util.concurrent.TimeUnit

private const val MAX_DEFAULT_ESTIMATE_HOURS = 10000L
private const val MIN_STORY_POINTS_RATIO = 0.001
/**
 * Appearance id that turns on the color check in validateCustomColor, which compares against the
 * same value -1.
 */
private const val CUSTOM_COLOR_APPEARANCE = -1
/**
 * Accepts an optional '#' followed by exactly six hex digits, e.g. "#1A2b3C" or "1A2b3C"; a
 * three-digit form such as "#abc" fails.
 */
private val CUSTOM_COLOR_REGEX = Regex("^#?[0-9A-Fa-f]{6}$")

@PublicApi
abstract class AbstractConfigValidator protected constructor(
    protected val attributeSpecValidator: AttributeSpecValidator, private val idFactory: GanttIdFactory,
    private val linkTypes: Collection<NamedLinkIdentity>, protected val ganttFeatures: GanttFeatures
) {

    // Nested error tree in which each section name maps to a child map and each field maps to its
    // message, e.g. {"0": {"params": {"maxCapacity": message}}}.
    protected val errors = HashMap<String, Any>()
    // Path of section names under which checkField files errors; when it is empty, fields go at
    // the top level of errors.
    private val currentSection = Stack<String>()
    // Parses a link type id through the id factory; null input or a NumberFormatException gives an
    // empty Optional, and the caller reports it.
    private val linkTypeIdentityParser: (String?) -> Optional<ItemIdentity> = {
        try {
            Optional.ofNullable(it?.let { idFactory.parseLinkType(it) })
        } catch (e: NumberFormatException) {
            Optional.empty()
        }
    }

    // Thrown by getSpec for spec JSON that does not yield a spec with both id and format; callers
    // turn it into a field error.
    protected class AttributeSpecDeserializationError : Exception()

    // Suspends because the query check goes to the subclass suspend validators. The pushed
    // sections stay on the stack when it returns, so the caller must set the path again before it
    // checks anything else.
    protected suspend fun checkSlice(index: Int, slice: RestSliceDescription) {
        pushSection(index.toString())

        /**
         * The name error is filed under the slice index, before "params" is pushed.
         */
        checkField(isValidSliceName(slice.name), "name", getTextInCurrentUserLocale("s.gantt.config.dialog.slice.name.empty"))

        validateSliceQuery(slice)
        /**
         * A slice without sections gets only its name, query and sections errors, and its params
         * are not checked.
         */
        if (slice.sections.isEmpty()) {
            checkField(false, "sections", getTextInCurrentUserLocale("s.gantt.config.dialog.slice.sections.empty"))
            return
        }

        /**
         * Every section error below is filed at index/params/field.
         */
        pushSection("params")

        /**
         * Each validator runs only for sections the slice lists, so params of unlisted sections
         * are not checked even when malformed.
         */
        if (slice.containsSection(GanttConfigKeys.SliceSection.WORK_ESTIMATES)) validateWorkEstimates(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.DEPENDENCIES)) validateDependencies(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.DEPENDENCY_LAG_TIME)) validateDependencyLagTimes(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.MANUAL_SCHEDULING)) validateManualScheduling(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.FIXED_DURATION)) validateFixedDuration(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.RESOURCE_ASSIGNMENT)) validateResourceAssignment(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.TASK_SETTINGS)) validateMaxUnits(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.LEVELING_PRIORITY)) validateLevelingPriority(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.PROGRESS_CALCULATION)) validateProgressCalculation(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.TYPE)) validateType(slice.params)
        if (slice.containsSection(GanttConfigKeys.SliceSection.APPEARANCE)) validateCustomColor(slice.params)
    }

    // progressSpec is optional; when present it must deserialize and pass the configurable spec
    // check.
    protected fun validateProgressCalculation(params: Map<String, Any>) {
        checkNullableAttributeSpec(params, "progressSpec",
            getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid.type.number"))
    }

    // maxCapacity is required and must parse with the subclass double parser and pass the closure
    // check; maxCapacitySpec is optional.
    protected fun validateMaxUnits(params: Map<String, Any>) {
        checkValueField(params, "maxCapacity", doubleParser, AbstractConfigValidatorValidateMaxUnitsClosure,
                getTextInCurrentUserLocale("s.gantt.config.dialog.maxCapacity.empty"),
                getTextInCurrentUserLocale("s.gantt.config.dialog.maxCapacity.invalid"))
        checkNullableAttributeSpec(params, "maxCapacitySpec",
                getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid.type.number"))
    }

    // levelingPriority is required unless levelingPrioritySpec converts to a rank spec, e.g. an
    // absent spec with levelingPriority "abc" files the invalid message, while a rank spec skips
    // the value field.
    protected fun validateLevelingPriority(params: Map<String, Any>) {
        val levelingPrioritySpec = checkNullableAttributeSpec(params, "levelingPrioritySpec",
            getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid.type.priority"))

        if (!levelingPrioritySpec.isPresent || !attributeSpecValidator.isRankSpec(levelingPrioritySpec.get())) {
            checkValueField(params, "levelingPriority", intParser, AbstractConfigValidatorValidateLevelingPriorityClosure,
                    getTextInCurrentUserLocale("s.gantt.config.dialog.levelingPriority.empty"),
                    getTextInCurrentUserLocale("s.gantt.config.dialog.levelingPriority.invalid"))
        }
    }

    // JQL and issue-type queries go to the subclass checks; any other parsed type is filed as
    // unknown under "query".
    suspend fun validateSliceQuery(slice: RestSliceDescription) {
        val query = slice.query
        val queryType = parseQueryType(query.type)
        when (queryType) {
            SliceQueryType.JQL -> validateJql(query.query)
            SliceQueryType.ISSUE_TYPES -> validateIssueTypes(query.issueTypes)
            else -> checkField(false, "query", getTextInCurrentUserLocale("s.gantt.config.dialog.slice.query.unknown"))
        }
    }

    /**
     * Validate query that contains JQL.
     *
     * Should be implemented in sub-classes.
     */
    abstract suspend fun validateJql(queryText: String?)

    /**
     * Validate query that contains selected issue types ids by user.
     *
     * Should be implemented in sub-classes.
     */
    abstract suspend fun validateIssueTypes(issueTypeIds: List<String>?)

    // For each dependency type key present, parses the main and additional link ids, records which
    // dependency types each link name is selected for, and flags duplicate ids within one type. If
    // no type key is present, a single error on useDependencies names the FS type. Otherwise the
    // first link name accepted by the conflict filter gets an error on the type field it was last
    // recorded from, listing every type name selected for it.
    private fun checkDependencyTypeConflicts(params: Map<String, Any>) {

        /**
         * Multimap of selected link names
         * Used to determine conflicts between dependency types
         */
        val resultBuilder = ImmutableMultimap.builder<String, String>()
        // Maps each link name to the type key it was last seen under; a later type overwrites an
        // earlier one for the same name.
        val linkNameLinkTypeKeyMap =HashMap<String, String>()

        var dependencyConfigPresent = false
        for (dependencyTypeKey in GanttConfigKeys.LINK_TYPE_KEYS) {
            if (params.containsKey(dependencyTypeKey)) {
                dependencyConfigPresent = true
                val dependencyTypeName = getDependencyTypeI18N(dependencyTypeKey)
                val linkIds = checkDependencyField(params, dependencyTypeKey, linkTypeIdentityParser,
                    AbstractConfigValidatorCheckDependencyTypeConflictsLinkIdsClosure,
                    getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.empty", dependencyTypeName),
                    getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.invalid", dependencyTypeName))
                // Nothing is recorded when the ids failed to parse, because their errors are
                // already filed.
                if (linkIds.isPresent) {
                    // convert linkIds to linkNames and fill result map
                    linkTypes
                            .stream()
                            .filter(AbstractConfigValidatorCheckDependencyTypeConflictsClosure(linkIds.get()))
                            .forEach(AbstractConfigValidatorCheckDependencyTypeConflictsClosure2(
                                resultBuilder,
                                dependencyTypeName,
                                linkNameLinkTypeKeyMap,
                                dependencyTypeKey))

                    // Duplicates are found by identity equality, e.g. ids [10, 10] give one unique
                    // id against two entries, so the duplicate error is filed.
                    val uniqueIds = Sets.newHashSet(linkIds.get())
                    checkField(uniqueIds.size == linkIds.get().size, dependencyTypeKey,
                        getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.duplicate"))
                }
            }
        }
        checkField(dependencyConfigPresent, "useDependencies", getTextInCurrentUserLocale(
            "s.gantt.config.dialog.dependencies.unset",
            getDependencyTypeI18N(GanttConfigKeys.FS_LINK_TYPE_ID)))

        // With no type configured there is nothing to compare.
        if (!dependencyConfigPresent) return

        /*
         *  define if selected link names have conflicts in selected names for types
         */
        // check if link type name has conflicts in types ids
        val selectedLinksMap = resultBuilder.build()

        val conflictsPresent = selectedLinksMap
                .keys()
                .stream()
                .filter(AbstractConfigValidatorCheckDependencyTypeConflictsFirstConflictClosure(selectedLinksMap))
                .findFirst()

        // At most one conflict is reported per call.
        if (conflictsPresent.isPresent) {
            val conflictLinkName = conflictsPresent.get()
            // conflict field name = dependency edit field = key from dependency type
            // conflict field name is one of [FS_LINK_TYPE_ID, FF_LINK_TYPE_ID, SS_LINK_TYPE_ID, SF_LINK_TYPE_ID]
            val conflictField = linkNameLinkTypeKeyMap.getValue(conflictLinkName)
            checkField(false, conflictField, getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.conflict",
                conflictLinkName, selectedLinksMap[conflictLinkName].joinToString(", ")))
        }
    }

    /**
     * Validate that [params] do not contain direction conflicts with parent and child override params.
     *
     * @param params base config params
     * @param overrides overrides for child slices
     */
    protected fun checkCrossSliceDependencyDirectionConflicts(params: Map<String, Any>,
                                                              overrides: List<RestSliceDescription>) {
        // LINK_TYPE_KEYS and LINK_DIRECTION_KEYS are read at the same index, so their entries must
        // stay in matching order.
        for (index in GanttConfigKeys.LINK_TYPE_KEYS.indices) {
            val linkTypeKey = GanttConfigKeys.LINK_TYPE_KEYS[index]
            val linkDirectionKey = GanttConfigKeys.LINK_DIRECTION_KEYS[index]
            // Index 0 stands for the base params and index k for override k-1, so the range runs
            // one past the last override. Each config is compared with every later override, e.g.
            // two overrides give the pairs base/0, base/1 and 0/1.
            for (sliceIndex in 0..overrides.size) {
                // The path is reset on each pass because the inner loop leaves override sections
                // on the stack; parse errors of the outer config are filed under "overrides".
                setSection("overrides")
                val sliceParams = if (sliceIndex == 0) {
                    // current config
                    params
                } else {
                    // override
                    overrides[sliceIndex - 1].params
                }
                if (!sliceParams.containsKey(linkTypeKey)) {
                    // links not configured, possible other link type configured
                    continue
                }
                val linkDirections = configuredLinks(linkTypeKey, linkDirectionKey, sliceParams)
                // i starts at sliceIndex, which is already the position in overrides just after
                // the current config.
                for (i in sliceIndex until overrides.size) {
                    val overrideParams = overrides[i].params
                    if (overrideParams.containsKey(linkTypeKey)) {
                        // Reset and push, so the error lands at overrides/i/params/linkTypeKey of
                        // the later slice.
                        setSection("overrides")
                        pushSection(i.toString())
                        pushSection("params")
                        // links configured
                        val overrideLinkDirections = configuredLinks(linkTypeKey, linkDirectionKey, overrideParams)
                        val sameLinks = Sets.intersection(linkDirections.keys, overrideLinkDirections.keys)
                        // Names the earlier config in the message: the base slice label for index
                        // 0, otherwise that override's name.
                        val parentSliceName = getSliceNameI18(if (sliceIndex > 0) overrides[sliceIndex - 1].name else null)
                        for (linkId in sameLinks) {
                            // Falls back to an empty name when no link type passes the filter for
                            // this id.
                            val linkName = linkTypes.stream()
                                    .filter(AbstractConfigValidatorCheckCrossSliceDependencyDirectionConflictsLinkNameClosure(linkId))
                                    .findFirst()
                                    .map(AbstractConfigValidatorCheckCrossSliceDependencyDirectionConflictsLinkNameClosure2)
                                    .orElse("")

                            // Only links set in both configs are compared; a link set in only one
                            // of them never conflicts.
                            checkField(linkDirections[linkId] == overrideLinkDirections[linkId], linkTypeKey,
                                getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.direction.conflict",
                                    linkName, parentSliceName))
                        }
                    }
                }

            }
        }
    }

    // Each flag is true only for a Boolean true value; a string "true" counts as off.
    protected fun validateWorkEstimates(params: Map<String, Any>) {
        val useOriginalEstimate = params["useOriginalEstimate"] == true
        val useCustomEstimate = params["useCustomEstimate"] == true
        val preferCustomEstimate = params["preferCustomEstimate"] == true

        // At least one estimate source must be turned on.
        checkField(useOriginalEstimate || useCustomEstimate, "estimate",
            getTextInCurrentUserLocale("s.gantt.config.dialog.estimate.noneSelected"))

        // Chooses which default applies. With both sources on, preferCustomEstimate decides, e.g.
        // both on with prefer off uses only the original default. With one source on, that source
        // is used.
        val isDefaultOriginalEstimateUsed = useOriginalEstimate && (!useCustomEstimate || !preferCustomEstimate)
        val isDefaultCustomEstimateUsed = useCustomEstimate && (!useOriginalEstimate || preferCustomEstimate)

        if (isDefaultOriginalEstimateUsed) {
            // The default original estimate in milliseconds is required when that default applies;
            // the closure check gets the companion object.
            val estimate = checkValueField(params, "defaultEstimateTTms", longParser,
                    AbstractConfigValidatorValidateWorkEstimatesEstimateClosure(Companion),
                    getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateTT.empty"),
                    getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateTT.invalid"))
            // Caps the value at 10,000 hours, that is 36,000,000,000 ms; a value that failed the
            // closure check still reaches this cap.
            estimate.ifPresent { estimateValue ->
                val maxBigEstimate = TimeUnit.HOURS.toMillis(10_000)
                checkField(estimateValue <= maxBigEstimate, "defaultEstimateTTms",
                    getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimate.tooBig", 10_000L))
            }
        }

        // Format and spec are checked whenever custom estimates are on, whether or not they are
        // the default.
        if (useCustomEstimate) {
            val format = checkValueField(params, "customEstimateFormat", customEstimateFormatParser,
                    AbstractConfigValidatorValidateWorkEstimatesFormatClosure,
                    getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.empty"),
                    getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.invalid"))
            val spec = checkAttributeSpec(params, "customEstimateSpec",
                    "s.gantt.config.dialog.spec.invalid", "s.gantt.config.dialog.spec.empty.customEstimate")

            // The format check against the spec runs only when the format parsed; it gets the spec
            // Optional, which may be empty.
            format.ifPresent(AbstractConfigValidatorValidateWorkEstimatesClosure2(this, params, isDefaultCustomEstimateUsed, spec))
        }
    }

    // DURATION_STRING needs a spec whose value class is String or whose format is ANY; every other
    // format needs a Number value class or ANY.
    internal fun validateFormat(formatFieldKey: String, spec: AttributeSpec<*>,
                                formatValue: CustomEstimateFormat<*>) {
        if (formatValue == CustomEstimateFormat.DURATION_STRING) {
            val matches = spec.`is`(ValueFormat.ANY) || String::class.java.isAssignableFrom(spec.format.valueClass)
            checkField(matches, formatFieldKey,
                getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.invalid.type.text"))
        } else {
            val matches = spec.`is`(ValueFormat.ANY) || Number::class.java.isAssignableFrom(spec.format.valueClass)
            checkField(matches, formatFieldKey,
                getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.invalid.type.number"))
        }
    }

    // Passes no empty message, so an absent spec is not an error.
    private fun checkNullableAttributeSpec(params: Map<String, Any>, field: String,
                                           invalidMessage: String): Optional<AttributeSpec<*>> {
        return checkAttributeSpec(params, field, invalidMessage, null)
    }

    // Returns the converted spec, or empty when it is absent or unreadable. A spec that fails the
    // configurable check is still returned, so a caller must not take presence as validity.
    private fun checkAttributeSpec(params: Map<String, Any>, field: String, invalidMessage: String,
                                   emptyMessage: String?): Optional<AttributeSpec<*>> {
        return try {
            // A non-string value throws ClassCastException here, and the handler below reports it
            // as an invalid spec.
            val specJson = params[field] as String?
            val spec = getSpec(specJson)
            // An absent spec is an error only when an empty message was given.
            if (spec == null) {
                if (emptyMessage != null) {
                    checkField(false, field, getTextInCurrentUserLocale(emptyMessage))
                }
                return Optional.empty()
            }
            val attributeSpec = GanttAttributeUtils.fromRestSpec(spec)
            // Files invalidMessage when the conversion gives null or the validator rejects the
            // spec.
            checkField(
                    attributeSpec != null && attributeSpecValidator.isValidConfigurableSpec(attributeSpec), field,
                getTextInCurrentUserLocale(invalidMessage))

            Optional.ofNullable(attributeSpec)
        } catch (e: AttributeSpecDeserializationError) {
            checkField(false, field, getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid"))
            Optional.empty()
        } catch (e: ClassCastException) {
            checkField(false, field, getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid"))
            Optional.empty()
        }

    }

    // Dependency types are checked only when useDependencies is exactly Boolean TRUE.
    protected fun validateDependencies(params: Map<String, Any>) {
        if (isUseDependencies(params)) {
            checkDependencyTypeConflicts(params)
        }
    }

    // Each lag-time key is optional. A present value must parse as a long, pass the closure check,
    // and then pass LagTimeResolver.isValidLagTime.
    protected fun validateDependencyLagTimes(params: Map<String, Any>) {
        for (linkLagTimeKey in GanttConfigKeys.LINK_LAG_TIME_KEYS) {
            checkNullableValueField(params, linkLagTimeKey, longParser, AbstractConfigValidatorValidateDependencyLagTimesClosure,
                getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.lagTime.invalid"))
                    .ifPresent { lagTime ->
                        val validLagTime = LagTimeResolver.isValidLagTime(lagTime)
                        checkField(
                                validLagTime, linkLagTimeKey,
                                getTextInCurrentUserLocale("s.gantt.dependency.lag.too-big", 10_000L))
                    }
        }
    }

    /**
     * Check configured links with directions in fields [linkTypeKey] and [linkDirectionKey] for [params].
     *
     * Is used for checking dependency conflicts between slices
     */
    private fun configuredLinks(linkTypeKey: String, linkDirectionKey: String, params: Map<String, Any>): Map<ItemIdentity, LinkDirection> {
        val dependencyTypeName = getDependencyTypeI18N(linkTypeKey)
        // Both fields go through the same checks as in the dependency type check, so their errors
        // can be filed again under the current path.
        val linkIds = checkDependencyField(params, linkTypeKey, linkTypeIdentityParser, AbstractConfigValidatorConfiguredLinksLinkIdsClosure,
            getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.empty", dependencyTypeName),
            getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.invalid", dependencyTypeName))
        val linkDirection = checkDependencyField(params, linkDirectionKey, linkDirectionParser,
            AbstractConfigValidatorConfiguredLinksLinkDirectionsClosure,
                getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.invalid", dependencyTypeName),
                getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.invalid", dependencyTypeName))

        val result = Maps.newHashMap<ItemIdentity, LinkDirection>()
        // Returns an empty map when either list is missing or did not parse.
        if (linkIds.isPresent && linkDirection.isPresent) {
            val ids = linkIds.get()
            val directions = linkDirection.get()
            // Pairs the i-th link id with the i-th direction; a count mismatch is filed as an
            // invalid field.
            checkField(ids.size == directions.size, linkTypeKey, getTextInCurrentUserLocale("s.gantt.config.dialog.dependencies.invalid", dependencyTypeName))
            for (i in ids.indices) {
                result[ids[i]] = directions[i]
            }
        }
        return result
    }

    /**
     * Checks date specs only if [params] have key `allowManualScheduling == true`.
     */
    protected fun validateManualScheduling(params: Map<String, Any>) {
        val allowManualScheduling = params["allowManualScheduling"] == true
        if (!allowManualScheduling) {
            return
        }

        // ImmutableSet keeps insertion order, so start is seen before finish, and firstSpec holds
        // the start spec when both are set.
        val dateSpecs = ImmutableSet.of("startDateSpec", "finishDateSpec", "deadlineSpec")

        // When set, the final required-spec check is skipped, because a bad spec has already
        // produced a message.
        var error = false

        var allDatesEmpty = true
        var firstSpec: AttributeSpec<*>? = null
        // start and finish attribute spec should be different
        // check deserializing
        // check type

        for (specKey in dateSpecs) {
            val specJson = params[specKey] as String?

            try {
                val spec = getSpec(specJson)
                if (spec != null) {
                    val isValidDateSpec = checkDateSpec(spec)
                    val fieldIsValid = checkField(isValidDateSpec, specKey,
                        getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid.type.date"))
                    error = error || !fieldIsValid
                    if (fieldIsValid) {
                        allDatesEmpty = false
                        // Only start and finish are compared, so the deadline may equal either of
                        // them.
                        if ("startDateSpec" == specKey || "finishDateSpec" == specKey) {
                            val secondSpec = GanttAttributeUtils.fromRestSpec(spec)
                            // Sameness is judged by equality of the converted specs, and the error
                            // goes on finishDateSpec, e.g. when the same field is chosen for both
                            // start and finish.
                            if (firstSpec == null) {
                                firstSpec = secondSpec
                            } else if (!checkField(firstSpec != secondSpec, "finishDateSpec",
                                            getTextInCurrentUserLocale("s.gantt.config.dialog.finishDateSpec.sameAsStart"))) {
                                error = true
                            }
                        }
                    }
                }
            } catch (e: AttributeSpecDeserializationError) {
                checkField(false, specKey, getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid"))
                error = true
            }
        }
        // The sprint-based board check runs even when a date spec failed.
        val useSprintForManualScheduling = params["useSprintForManualScheduling"] == true

        if (useSprintForManualScheduling) {
            validateBacklogBoard(params)
        }

        if (error) {
            // invalid date specs
            return
        }

        // at least one date spec is required unless sprints are used for manual scheduling
        checkField(!allDatesEmpty || useSprintForManualScheduling, "startDateSpec",
            getTextInCurrentUserLocale("s.gantt.config.dialog.spec.empty.startDateSpec"))
    }

    // Subclass check for the board used when sprints drive manual scheduling; it is called only
    // when useSprintForManualScheduling is true.
    protected abstract fun validateBacklogBoard(params: Map<String, Any>)

    // When fixedDurationSpec is present, the closure gets this validator and params for further
    // checks.
    protected fun validateFixedDuration(params: Map<String, Any>) {
        val fixedDurationSpec = checkNullableAttributeSpec(params, "fixedDurationSpec",
                "s.gantt.config.dialog.spec.invalid")
        fixedDurationSpec.ifPresent(AbstractConfigValidatorValidateFixedDurationClosure(this, params))
    }

    // resourcesSpec is optional; when given it must pass the configurable spec check.
    protected fun validateResourceAssignment(params: Map<String, Any>) {
        checkNullableAttributeSpec(params, "resourcesSpec",
            getTextInCurrentUserLocale("s.gantt.config.dialog.spec.invalid.type.user"))
    }

    // An absent type is accepted; otherwise BarType.getTypeOf must recognize the string.
    private fun validateType(params: Map<String, Any>) {
        val stringType = params["type"] as String?
        checkField(stringType == null || BarType.getTypeOf(stringType) != null,
                "type", getTextInCurrentUserLocale("s.gantt.config.dialog.type.invalid"))
    }

    protected fun validateCustomColor(params: Map<String, Any>) {
        // appearanceId is a numeric string. The color is checked only when it equals -1, and an
        // absent color is accepted.
        val appearance = (params["appearanceId"] as String?)?.toInt()

        if (appearance == null || appearance != -1) {
            return
        }

        val customColor = params["appearanceCustomColor"] as String?
        checkField(customColor == null || CUSTOM_COLOR_REGEX.matches(customColor), "appearanceCustomColor",
            getTextInCurrentUserLocale("s.gantt.config.dialog.appearance.custom.color.invalid"))
    }

    /**
     * Creates error section and adds field error message to field key.
     *
     * Used to save section information about errors in specific configuration field.
     * Nested sections are stored as nested maps.
     *
     * @param condition check condition, if true field validation is passed
     * @param field     config field
     * @param errorMessage  i18n error
     */
    @Contract("false, _, _ -> false; true, _, _ -> true")
    internal fun checkField(condition: Boolean, field: String, errorMessage: String): Boolean {
        if (!condition) {
            if (!currentSection.isEmpty()) {
                // Walks the path from the root and creates each missing level with the closure,
                // e.g. path [0, params] with field maxCapacity stores
                // errors[0][params][maxCapacity]. A later failure on the same field replaces the
                // earlier message.
                var sectionMap: MutableMap<String, Any> = errors
                for (section in currentSection) {
                    sectionMap = sectionMap.computeIfAbsent(section, AbstractConfigValidatorCheckFieldClosure) as MutableMap<String, Any>
                }
                sectionMap[field] = errorMessage
            } else {
                errors[field] = errorMessage
            }
        }
        return condition
    }

    // Subclass parser for decimal fields such as maxCapacity; an empty Optional marks an
    // unparsable value.
    internal abstract val doubleParser: (String?) -> Optional<Double>

    // A missing, blank or non-string value files emptyMessage and returns empty. Otherwise the
    // parse result is returned even if the validator rejected it, with invalidMessage filed, e.g.
    // "abc" for a numeric field files invalidMessage and returns empty.
    internal fun <T : Any> checkValueField(params: Map<String, Any>, fieldKey: String,
                                      parser: (String?) -> Optional<T>,
                                      validator: (T) -> Boolean,
                                      emptyMessage: String,
                                      invalidMessage: String): Optional<T> {
        val stringValue = params[fieldKey] as? String
        if (!checkField(StringUtils.isNotBlank(stringValue), fieldKey, emptyMessage)) {
            return Optional.empty()
        }
        val maybeResult = parser(stringValue)
        checkField(maybeResult.isPresent && validator(maybeResult.get()), fieldKey, invalidMessage)
        return maybeResult
    }

    /**
     * Check that field parsing is successful.
     *
     * Field value can be empty if value not present
     * Parsed value should pass validation
     */
    protected fun <T : Any> checkNullableValueField(params: Map<String, Any>, fieldKey: String,
                                              parser: (String?) -> Optional<T>,
                                              validator: (T) -> Boolean,
                                              invalidMessage: String): Optional<T> {
        // An absent key or a blank string means not set and files no error; a non-string value is
        // invalid.
        val value = params[fieldKey] ?: return Optional.empty()
        if (value !is String) {
            checkField(false, fieldKey, invalidMessage)
            return Optional.empty()
        }
        val stringValue = value
        if (StringUtils.isBlank(stringValue)) {
            return Optional.empty()
        }
        val maybeResult = parser(stringValue)
        checkField(maybeResult.isPresent && validator(maybeResult.get()), fieldKey, invalidMessage)
        return maybeResult
    }

    // Joins the main field value with the values under its additional array key into one list that
    // always starts with the main value. If the main value does not parse, the array is not read.
    private fun <T : Any> checkDependencyField(params: Map<String, Any>, fieldKey: String,
                                         parser: (String?) -> Optional<T>,
                                         validator: (T) -> Boolean,
                                         emptyMessage: String,
                                         invalidMessage: String): Optional<List<T>> {
        return checkValueField(params, fieldKey, parser, validator, emptyMessage, invalidMessage)
                .flatMap({ value ->
                    val result = ImmutableList.builder<T>()
                    result.add(value)

                    // Array errors are filed under the main fieldKey, not the additional key.
                    checkDependencyArrayField(params, fieldKey, parser, validator, invalidMessage)
                            .ifPresent(AbstractConfigValidatorCheckDependencyFieldClosure1x1(result))
                    val builtResult = result.build()
                    if (builtResult.size > 0) {
                        Optional.of<List<T>>(builtResult)
                    } else {
                        Optional.empty<List<T>>()
                    }
                })
    }

    // Reads the additional key as a collection of strings. A non-collection value or any blank
    // element files invalidMessage and drops the whole array. Each element that fails to parse or
    // validate is reported, and each parsed element is handed to the closure with the result list.
    private fun <T : Any> checkDependencyArrayField(params: Map<String, Any>, fieldKey: String,
                                              parser: (String?) -> Optional<T>,
                                              validator: (T) -> Boolean,
                                              invalidMessage: String): Optional<List<T>> {
        val additionalKey = GanttConfigKeys.additionalDependencyKey(fieldKey)
        // check array key exists
        if (!params.containsKey(additionalKey)) {
            return Optional.empty()
        }

        val value = params[additionalKey]
        if (!checkField(value is Collection<*>, fieldKey, invalidMessage)) {
            return Optional.empty()
        }
        val array = value as Collection<String>

        val result = Lists.newArrayList<T>()
        for (addString in array) {
            if (!checkField(addString.trim { it <= ' ' }.isNotEmpty(), fieldKey, invalidMessage)) {
                return Optional.empty()
            }
            val addValue = parser(addString)
            checkField(addValue.isPresent && validator(addValue.get()), fieldKey, invalidMessage)
            addValue.ifPresent(AbstractConfigValidatorCheckDependencyArrayFieldClosure2(result))
        }
        return if (result.size > 0) {
            Optional.of<List<T>>(result)
        } else {
            Optional.empty()
        }
    }

    /**
     * Task date should be only correct time field or user expression
     *
     * @param dateSpec spec for set
     * @return true if date spec is valid for task setting date
     */
    protected open fun checkDateSpec(dateSpec: RestAttributeSpec): Boolean {
        // A spec that does not convert is never a valid date. Expressions must be configurable
        // specs, and other specs must name an existing field or have TIME format.
        val spec = GanttAttributeUtils.fromRestSpec(dateSpec)
        return if (spec != null) {
            if ("expr" == spec.id) {
                // expression
                attributeSpecValidator.isValidConfigurableSpec(spec)
            } else {
                // another spec, need to check validity
                // issue field or time spec
                attributeSpecValidator.fieldExists(spec) || spec.format == ValueFormat.TIME
            }
        } else {
            // not a spec
            false
        }

    }

    protected fun pushSection(sectionName: String) {
        currentSection.push(sectionName)
    }

    // Popping an empty stack does nothing.
    protected fun popSection() {
        if (!currentSection.isEmpty()) {
            currentSection.pop()
        }
    }

    // Replaces the whole path with one section and drops any deeper levels left by earlier pushes.
    protected fun setSection(sectionName: String) {
        currentSection.removeAllElements()
        currentSection.push(sectionName)
    }

    // A null name stands for the base slice.
    private fun getSliceNameI18(sliceName: String?): String {
        return if (sliceName == null) {
            getTextInCurrentUserLocale("s.gantt.config.slice.base.name")
        } else {
            getTextInCurrentUserLocale("s.gantt.config.slice.name", sliceName)
        }
    }

    private fun getDependencyTypeI18N(key: String): String {
        // Maps each of the four dependency type keys to its message key; any other key looks up
        // null.
        val keysByDependenciesType = ImmutableMap.of(
                GanttConfigKeys.FS_LINK_TYPE_ID, "s.gantt.dependency.type.+0",
                GanttConfigKeys.FF_LINK_TYPE_ID, "s.gantt.dependency.type.+1",
                GanttConfigKeys.SS_LINK_TYPE_ID, "s.gantt.dependency.type.+2",
                GanttConfigKeys.SF_LINK_TYPE_ID, "s.gantt.dependency.type.+3")
        return getTextInCurrentUserLocale(keysByDependenciesType[key])
    }

    // Null JSON means absent. Throws when the text is not blank but parses to null, or when the
    // parsed spec lacks id or format. Otherwise returns the parse result, which may be null for
    // blank text.
    @Throws(AttributeSpecDeserializationError::class)
    protected fun getSpec(specJson: String?): RestAttributeSpec? {
        if (specJson == null) {
            return null
        }
        val spec = JsonUtil.fromJson(specJson, RestAttributeSpec::class.java)
        if (spec == null && !StringUtils.isBlank(specJson) || spec != null && (spec.id == null || spec.format == null)) {
            throw AttributeSpecDeserializationError()
        }
        return spec
    }

    // Subclass message lookup that gets the key together with the parameters for the message.
    internal abstract fun getTextInCurrentUserLocale(key: String?, vararg parameters: Any?): String

    companion object {

        /**
         * Only Boolean TRUE counts; the string "true" does not.
         */
        fun isUseDependencies(params: Map<String, Any>): Boolean {
            return java.lang.Boolean.TRUE == params["useDependencies"]
        }

        /**
         * Accepts only long-based identities with an id of at least 1.
         */
        fun positiveAndGreaterThanZero(t: ItemIdentity): Boolean {
            return t.isLongId && t.longId > 0
        }

        fun nonNegative(t: Long): Boolean {
            return t >= 0
        }

        /**
         * Accepts values from -1,000,000,000 to 1,000,000,000 inclusive after truncating to long,
         * e.g. 2.9 is checked as 2.
         */
        fun isValidIntegerLevelingPriority(value: Number): Boolean {
            return (-1000000000L..1000000000L).contains(value.toLong())
        }

        val longParser: (String?) -> Optional<Long> = AbstractConfigValidatorCompanionLongParserClosure

        val intParser: (String?) -> Optional<Int> = AbstractConfigValidatorCompanionIntParserClosure

        protected val linkDirectionParser: (String?) -> Optional<LinkDirection> =
            AbstractConfigValidatorCompanionLinkDirectionParserClosure

        internal val customEstimateFormatParser: (String?) -> Optional<CustomEstimateFormat<*>> =
            AbstractConfigValidatorCompanionCustomEstimateFormatParserClosure

        fun positiveAndGreaterThanZero(doubleVal: Double): Boolean {
            return doubleVal > 0
        }

        val timezoneParser: (String?) -> Optional<ZoneId> = AbstractConfigValidatorCompanionTimezoneParserClosure

        /**
         * Names made only of characters up to and including space, such as whitespace or control
         * characters, are rejected.
         */
        fun isValidConfigName(name: String?): Boolean {
            return name != null && name.trim { it <= ' ' }.isNotEmpty()
        }

        fun isValidSliceName(name: String?): Boolean {
            return name != null && name.trim { it <= ' ' }.isNotEmpty()
        }

        /**
         * Every field except name belongs to a section.
         */
        fun isSectionField(field: String): Boolean {
            return "name" != field
        }
    }
}
