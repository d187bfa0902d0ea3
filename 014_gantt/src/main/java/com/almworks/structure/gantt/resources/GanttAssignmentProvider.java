package com.almworks.structure.gantt.resources;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.annotations.PublicSpi;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies resource assignments for rows; getAssignments may cover a whole row hierarchy, while
 * getAssignmentsMap keys exactly by row id.
 */
@PublicSpi
public interface GanttAssignmentProvider {

  /**
   * Empty immutable map used when a row has no resource assignment.
   */
  Map<ItemIdentity, Integer> DEFAULT_RESOURCES = Collections.emptyMap();

  /**
   * Return resource assignments for the given rows. The resource assignments should be valid for the whole row hierarchy
   * which includes row specified in the list of rowIds
   *
   * NOTE: this methods seems to be confusing because we intuitively think about returning list of assignments matching
   * exactly to the provided rowIds. This is not true. So if you need more direct approach, please use getAssignmentsMap
   * which returns exact assignments mapped by rowIds
   */
  @NotNull
  List<ResourceAssignment> getAssignments(LongList rowIds);

  /**
   * Return resource assignments mapped by specified rowIds.
   * The assignments returned from this method represents exactly resource assignments specified in structure rows with
   * specified rowIds.
   */
  @NotNull
  Map<Long, ResourceAssignment> getAssignmentsMap(LongList rowIds);
}
