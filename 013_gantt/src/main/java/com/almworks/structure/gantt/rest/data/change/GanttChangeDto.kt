/*
 * Defines the JSON shape of every edit a client can send for a Gantt chart, as one sealed
 * hierarchy in which each nested data class is one kind of change. Jackson reads the "type"
 * property of the incoming object, looks it up in the name table on the base class, and calls that
 * subclass's @JsonCreator constructor, binding each argument by its @JsonProperty key rather than
 * by the Kotlin parameter name. Changes tied to a bar carry a rowId and implement
 * RestBarAttributeChange or a more specific Rest* interface. Resource, leveling and marker changes
 * are keyed by other ids and implement only RestGanttChange. Adding a change kind needs both a
 * nested class and a matching entry in the table, because a subclass that is not listed has no
 * type name Jackson can resolve.
 */
package com.almworks.structure.gantt.rest.data.change

import com.almworks.structure.gantt.rest.data.RestBarDependency
import com.almworks.structure.gantt.rest.data.leveling.LevelingOptionsDto
import com.almworks.structure.gantt.rest.data.resources.ResourceAvailabilityDto
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The "type" value must be sent exactly as spelled below; the names mix camelCase
 * ("dependencyCreate") and all-lowercase ("bartype", "maxcapacity"). Similar names lead to
 * different classes with different fields. For example, "levelingDelay" builds an old/new pair,
 * while "changeLevelingDelay" carries only one delay. Because the base class is sealed, a Kotlin
 * when over GanttChangeDto can be exhaustive.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")  // we use 'type' field for this pseudo-union
@JsonSubTypes(
    JsonSubTypes.Type(GanttChangeDto.SchedulingChangeDto::class, name = "scheduling"),
    JsonSubTypes.Type(GanttChangeDto.DependencyChangeDto::class, name = "dependency"),
    JsonSubTypes.Type(GanttChangeDto.DependencyCreateActionDto::class, name = "dependencyCreate"),
    JsonSubTypes.Type(GanttChangeDto.DependencyRemoveActionDto::class, name = "dependencyRemove"),
    JsonSubTypes.Type(GanttChangeDto.DependencyEditActionDto::class, name = "dependencyEdit"),
    JsonSubTypes.Type(GanttChangeDto.ConflictChangeDto::class, name = "conflict"),
    JsonSubTypes.Type(GanttChangeDto.TypeChangeDto::class, name = "bartype"),
    JsonSubTypes.Type(GanttChangeDto.MaxCapacityChangeDto::class, name = "maxcapacity"),
    JsonSubTypes.Type(GanttChangeDto.SprintChangeDto::class, name = "sprint"),
    JsonSubTypes.Type(GanttChangeDto.BacklogChangeDto::class, name = "backlog"),
    JsonSubTypes.Type(GanttChangeDto.LevelingPriorityChangeDto::class, name = "levelingPriority"),
    JsonSubTypes.Type(GanttChangeDto.LevelingDelayChangeDto::class, name = "levelingDelay"),
    JsonSubTypes.Type(GanttChangeDto.BacklogDndDto::class, name = "backlogDnd"),
    JsonSubTypes.Type(GanttChangeDto.DurationChangeDto::class, name = "changeDuration"),
    JsonSubTypes.Type(GanttChangeDto.EstimateActionDto::class, name = "changeEstimate"),
    JsonSubTypes.Type(GanttChangeDto.LevelingDelayActionDto::class, name = "changeLevelingDelay"),
    JsonSubTypes.Type(GanttChangeDto.LevelingPriorityActionDto::class, name = "changeLevelingPriority"),
    JsonSubTypes.Type(GanttChangeDto.MaxCapacityActionDto::class, name = "changeMaxCapacity"),
    JsonSubTypes.Type(GanttChangeDto.ConflictResolutionActionDto::class, name = "changeConflict"),
    JsonSubTypes.Type(GanttChangeDto.ReduceEstimateConflictResolutionActionDto::class, name = "reduceEstimate"),
    JsonSubTypes.Type(GanttChangeDto.IncreaseDurationConflictResolutionActionDto::class, name = "increaseDuration"),
    JsonSubTypes.Type(GanttChangeDto.RespectLinkConflictResolutionActionDto::class, name = "respectLink"),
    JsonSubTypes.Type(GanttChangeDto.SchedulingModeSwitchActionDto::class, name = "changeSchedulingMode"),
    JsonSubTypes.Type(GanttChangeDto.StartDateActionDto::class, name = "changeStartDate"),
    JsonSubTypes.Type(GanttChangeDto.FinishDateActionDto::class, name = "changeFinishDate"),
    JsonSubTypes.Type(GanttChangeDto.MilestoneDateActionDto::class, name = "changeMilestoneDate"),

    //bar Actions
    JsonSubTypes.Type(GanttChangeDto.ResizeBarActionDto::class, name = "resizeBarAction"),
    JsonSubTypes.Type(GanttChangeDto.MoveActionDto::class, name = "moveBarAction"),
    JsonSubTypes.Type(GanttChangeDto.MilestoneToggleActionDto::class, name = "milestoneToggle"),
    JsonSubTypes.Type(GanttChangeDto.SprintChangeActionDto::class, name = "sprintAction"),
    //resource Actions
    JsonSubTypes.Type(GanttChangeDto.ResourceAvailabilityChangeDto::class, name = "resourceAvailability"),
    JsonSubTypes.Type(GanttChangeDto.ResourceChangeDto::class, name = "resource"),
    JsonSubTypes.Type(GanttChangeDto.ResourceTimezoneChangeDto::class, name = "resourceTimezone"),
    JsonSubTypes.Type(GanttChangeDto.ResourceCalendarChangeDto::class, name = "resourceCalendar"),
    JsonSubTypes.Type(GanttChangeDto.ResourceCapacityChangeDto::class, name = "resourceCapacity"),
    JsonSubTypes.Type(GanttChangeDto.ResourceLevelingChangeDto::class, name = "resourceLeveling"),

    /* Discard change sandbox changes */
    JsonSubTypes.Type(GanttChangeDto.DiscardSandboxValueChangeDto::class, name = "discardSandboxField"),
    JsonSubTypes.Type(GanttChangeDto.DiscardSandboxResourceSettingsChangeDto::class, name = "discardResourceSettings"),
    JsonSubTypes.Type(GanttChangeDto.DiscardSandboxAllBarValuesChangeDto::class, name = "discardSandboxAllFields"),
    JsonSubTypes.Type(GanttChangeDto.DiscardSandboxAllResourceSettingsChangeDto::class, name = "discardAllResourceSettings"),

    /* markers */
    JsonSubTypes.Type(GanttChangeDto.MarkerChangeDto::class, name = "markerDate")
)
/*
 * A pseudo-union of different GanttChange DTO implementations.
 */
sealed class GanttChangeDto : RestGanttChange {
  // Sends full ScheduledStateDto snapshots from before and after the change, plus a mode string.
  // The *ActionDto classes further down send only the target value.
  data class SchedulingChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("mode") override val mode: String,
    @JsonProperty("newState") override val newState: ScheduledStateDto,
    @JsonProperty("oldState") override val oldState: ScheduledStateDto
  ) : GanttChangeDto(), RestSchedulingChange

  // Both sides are nullable, so either end of the dependency change may be absent, and consumers
  // must handle null on each side.
  data class DependencyChangeDto @JsonCreator constructor(
    @JsonProperty("oldValue") override val oldValue: RestBarDependency?,
    @JsonProperty("newValue") override val newValue: RestBarDependency?
  ) : GanttChangeDto(), RestDependencyChange

  // Each dependency attribute comes as an old/new pair. Because these are Kotlin arrays, the
  // data-class equals and hashCode compare oldLinkTypeIds and newLinkTypeIds by reference. Two
  // edits decoded from identical JSON are therefore not equal. The same holds for linkTypeIds in
  // the create and remove classes.
  data class DependencyEditActionDto @JsonCreator constructor(
    @JsonProperty("source") override val source: Long,
    @JsonProperty("target") override val target: Long,

    @JsonProperty("oldLinkTypeIds") override val oldLinkTypeIds: Array<String>,
    @JsonProperty("newLinkTypeIds") override val newLinkTypeIds: Array<String>,

    @JsonProperty("oldDependencyType") override val oldDependencyType: Int,
    @JsonProperty("newDependencyType") override val newDependencyType: Int,

    @JsonProperty("oldLagTime") override val oldLagTime: Long,
    @JsonProperty("newLagTime") override val newLagTime: Long,

    @JsonProperty("newDefaultLagTime") override val newDefaultLagTime: Boolean,
    @JsonProperty("oldDefaultLagTime") override val oldDefaultLagTime: Boolean
  ) : GanttChangeDto(), RestDependencyEdit

  // The lag-flag key is literally "isDefaultLagTime", set by @JsonProperty. This differs from the
  // "newDefaultLagTime"/"oldDefaultLagTime" keys used by the edit class.
  data class DependencyCreateActionDto @JsonCreator constructor(
    @JsonProperty("dependencyType") override val dependencyType: Int,
    @JsonProperty("source") override val source: Long,
    @JsonProperty("target") override val target: Long,
    @JsonProperty("linkTypeIds") override val linkTypeIds: Array<String>,

    @JsonProperty("lagTime") override val lagTime: Long,
    @JsonProperty("isDefaultLagTime") override val isDefaultLagTime: Boolean
  ) : GanttChangeDto(), RestDependencyCreate

  // Identifies the link to remove by its dependency type, source, target and link type ids only;
  // no lag fields are read.
  data class DependencyRemoveActionDto @JsonCreator constructor(
    @JsonProperty("dependencyType") override val dependencyType: Int,
    @JsonProperty("source") override val source: Long,
    @JsonProperty("target") override val target: Long,
    @JsonProperty("linkTypeIds") override val linkTypeIds: Array<String>
  ) : GanttChangeDto(), RestDependencyRemove

  // Carries the same conflictType/action strings as ConflictResolutionActionDto. It also adds
  // before and after schedule snapshots.
  data class ConflictChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("conflictType") override val conflictType: String,
    @JsonProperty("action") override val action: String,
    @JsonProperty("oldState") override val oldState: ScheduledStateDto,
    @JsonProperty("newState") override val newState: ScheduledStateDto
  ) : GanttChangeDto(), RestConflictChange

  // The bar type travels as plain strings on both sides; nothing here restricts which strings are
  // accepted.
  data class TypeChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("oldValue") override val oldValue: String,
    @JsonProperty("newValue") override val newValue: String
  ) : GanttChangeDto(), RestBarTypeChange

  // Capacity is a nullable Double on both sides, so null is a legal old or new value and is passed
  // through unchanged.
  data class MaxCapacityChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("oldValue") override val oldValue: Double?,
    @JsonProperty("newValue") override val newValue: Double?
  ) : GanttChangeDto(), RestBarMaxCapacityChange

  // Priority is a nullable Int, unlike the non-nullable Long values in LevelingDelayChangeDto.
  data class LevelingPriorityChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("oldValue") override val oldValue: Int?,
    @JsonProperty("newValue") override val newValue: Int?
  ) : GanttChangeDto(), RestBarLevelingPriorityChange

  // Both delay values are non-nullable Long.
  data class LevelingDelayChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("oldValue") override val oldValue: Long,
    @JsonProperty("newValue") override val newValue: Long
  ) : GanttChangeDto(), RestBarLevelingDelayChange

  // Sprint ids are non-nullable Long, while the display names and the forceAutoScheduling flag may
  // be null.
  data class SprintChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("oldValue") override val oldValue: Long,
    @JsonProperty("newValue") override val newValue: Long,
    @JsonProperty("oldSprintName") override val oldSprintName: String?,
    @JsonProperty("newSprintName") override val newSprintName: String?,
    @JsonProperty("forceAutoScheduling") override val forceAutoScheduling: Boolean?
  ) : GanttChangeDto(), RestBarSprintChange

  // Same fields as SprintChangeDto minus forceAutoScheduling, but decoded under the separate
  // "backlog" name.
  data class BacklogChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("oldValue") override val oldValue: Long,
    @JsonProperty("newValue") override val newValue: Long,
    @JsonProperty("oldSprintName") override val oldSprintName: String?,
    @JsonProperty("newSprintName") override val newSprintName: String?
  ) : GanttChangeDto(), RestBarBacklogChange

  // rapidViewId and sprintId are plain properties, not interface overrides. Code that holds this
  // object only as RestBarAttributeChange sees rowId alone and must cast to reach them.
  data class BacklogDndDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("rapidViewId") val rapidViewId: Long,
    @JsonProperty("sprintId") val sprintId: Long
  ) : GanttChangeDto(), RestBarAttributeChange

  // This and the following single-value *ActionDto classes send only the requested new value for
  // one bar attribute, with no old value. Here duration may be null.
  data class DurationChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("duration") val duration: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // A nullable Long delay, sent without the previous value.
  data class LevelingDelayActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("delay") val delay: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // A nullable Int priority, matching the type used in LevelingPriorityChangeDto.
  data class LevelingPriorityActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("levelingPriority") val levelingPriority: Int?
  ) : GanttChangeDto(), RestBarAttributeChange

  // The estimate may be null here, whereas ReduceEstimateConflictResolutionActionDto requires a
  // non-null estimate.
  data class EstimateActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("estimate") val estimate: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // Max capacity is a nullable Double, the same type as in MaxCapacityChangeDto.
  data class MaxCapacityActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("maxCapacity") val maxCapacity: Double?
  ) : GanttChangeDto(), RestBarAttributeChange

  // conflictType and action are free strings; their allowed values are not checked at this layer.
  data class ConflictResolutionActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("conflictType") val conflictType: String,
    @JsonProperty("action") val action: String
  ) : GanttChangeDto(), RestBarAttributeChange

  // All three dates are optional, so a request may set any subset of start, finish and milestone
  // date.
  data class RespectLinkConflictResolutionActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("startDate") val startDate: Long?,
    @JsonProperty("finishDate") val finishDate: Long?,
    @JsonProperty("milestoneDate") val milestoneDate: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // Unlike EstimateActionDto, the estimate is a required non-null Long.
  data class ReduceEstimateConflictResolutionActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("estimate") val estimate: Long
  ) : GanttChangeDto(), RestBarAttributeChange

  // The JSON keys are "start" and "finish", not the Kotlin names startDate and finishDate. For
  // example, {"type":"increaseDuration","rowId":5,"duration":10,"start":1} fills startDate with 1
  // and leaves finishDate null. Renaming the Kotlin properties does not change the wire format.
  data class IncreaseDurationConflictResolutionActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("duration") val duration: Long,

    @JsonProperty("start") val startDate: Long?,
    @JsonProperty("finish") val finishDate: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // The JSON key "autoSchedule" binds to the Kotlin property named mode, which is a Boolean rather
  // than a mode string. barType is required, and the two bar dates are optional.
  data class SchedulingModeSwitchActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("autoSchedule") val mode: Boolean,
    @JsonProperty("barType") val barType: String,

    @JsonProperty("barStartDate") val barStartDate: Long?,
    @JsonProperty("barFinishDate") val barFinishDate: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // A single nullable start date for the bar identified by rowId.
  data class StartDateActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("newStartDate") val newStartDate: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // A single nullable finish date for the bar identified by rowId.
  data class FinishDateActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("newFinishDate") val newFinishDate: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // A single nullable milestone date for the bar identified by rowId.
  data class MilestoneDateActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("newMilestoneDate") val newMilestoneDate: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // All four measurements are optional, but side is a required string. This class does not check
  // which values side may take.
  data class ResizeBarActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,

    @JsonProperty("startDate") val startDate: Long?,
    @JsonProperty("finishDate") val finishDate: Long?,
    @JsonProperty("estimate") val estimate: Long?,
    @JsonProperty("duration") val duration: Long?,
    @JsonProperty("side") val side: String
  ) : GanttChangeDto(), RestBarAttributeChange

  // Has the same optional date trio as RespectLinkConflictResolutionActionDto, but is decoded
  // under its own "moveBarAction" name.
  data class MoveActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,

    @JsonProperty("startDate") val startDate: Long?,
    @JsonProperty("finishDate") val finishDate: Long?,
    @JsonProperty("milestoneDate") val milestoneDate: Long?
  ) : GanttChangeDto(), RestBarAttributeChange

  // Carries only the requested bar type string and no previous type.
  data class MilestoneToggleActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("barType") val barType: String
  ) : GanttChangeDto(), RestBarAttributeChange

  // rapidViewId is nullable here, whereas BacklogDndDto requires it. sprintId is always required.
  data class SprintChangeActionDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("rapidViewId") val rapidViewId: Long?,
    @JsonProperty("sprintId") val sprintId: Long,
    @JsonProperty("forceAutoScheduling") val forceAutoScheduling: Boolean?
  ) : GanttChangeDto(), RestBarAttributeChange

  // Resources are addressed by a String resourceItemId instead of a rowId, so this class
  // implements only RestGanttChange. A null calendarId is accepted.
  data class ResourceCalendarChangeDto @JsonCreator constructor(
    @JsonProperty("resourceItemId") val resourceItemId: String,
    @JsonProperty("calendarId") val calendarId: Long?
  ) : GanttChangeDto(), RestGanttChange

  // The timezone is a nullable string and is not parsed or validated here.
  data class ResourceTimezoneChangeDto @JsonCreator constructor(
    @JsonProperty("resourceItemId") val resourceItemId: String,
    @JsonProperty("timezone") val timezone: String?
  ) : GanttChangeDto(), RestGanttChange

  // Resource capacity is a nullable Int, while bar max capacity is a Double.
  data class ResourceCapacityChangeDto @JsonCreator constructor(
    @JsonProperty("resourceItemId") val resourceItemId: String,
    @JsonProperty("capacity") val capacity: Int?
  ) : GanttChangeDto(), RestGanttChange

  // Availability arrives as a nested ResourceAvailabilityDto, which may be null.
  data class ResourceAvailabilityChangeDto @JsonCreator constructor(
    @JsonProperty("resourceItemId") val resourceItemId: String,
    @JsonProperty("availability") val availability: ResourceAvailabilityDto?
  ) : GanttChangeDto(), RestGanttChange

  // resources, options and action are required. startDate is a nullable Int whose Kotlin default
  // of 0 applies when the constructor is called from code. An explicit JSON null still produces
  // null.
  data class ResourceLevelingChangeDto @JsonCreator constructor(
    @JsonProperty("resources") val resources: List<String>,
    @JsonProperty("options") val options: LevelingOptionsDto,
    @JsonProperty("startDate") val startDate: Int? = 0,
    @JsonProperty("action") val action: String
  ) : GanttChangeDto(), RestGanttChange

  // Names one field of one bar by a Long id; only that value is discarded.
  data class DiscardSandboxValueChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("field") val field: Long
  ) : GanttChangeDto(), RestBarAttributeChange

  // The JSON key is "fields", but it holds a single Long.
  data class DiscardSandboxResourceSettingsChangeDto @JsonCreator constructor(
    @JsonProperty("resourceItemId") val resourceItemId: String,
    @JsonProperty("fields") val fields: Long
  ) : GanttChangeDto(), RestGanttChange

  // Listed among the resource entries in the name table, yet it is keyed by rowId and implements
  // the bar interface. It carries the resource as a string id.
  data class ResourceChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long,
    @JsonProperty("resourceId") val resourceId: String
  ) : GanttChangeDto(), RestBarAttributeChange

  // Carries only rowId, so every discardable value of that bar is covered by one request.
  data class DiscardSandboxAllBarValuesChangeDto @JsonCreator constructor(
    @JsonProperty("rowId") override val rowId: Long
  ) : GanttChangeDto(), RestBarAttributeChange

  // Carries only resourceItemId, so it applies to all settings of that resource.
  data class DiscardSandboxAllResourceSettingsChangeDto @JsonCreator constructor(
    @JsonProperty("resourceItemId") val resourceItemId: String
  ) : GanttChangeDto(), RestGanttChange

  // The marker date is an Int, unlike the Long dates used by the bar classes. name, colorId and
  // alwaysVisible are nullable, while markerId and date are required.
  data class MarkerChangeDto @JsonCreator constructor(
    @JsonProperty("markerId") val markerId: Long,
    @JsonProperty("name") val name: String?,
    @JsonProperty("date") val date: Int,
    @JsonProperty("colorId") val colorId: Int?,
    @JsonProperty("alwaysVisible") val alwaysVisible: Boolean?
  ) : GanttChangeDto(), RestGanttChange
}
