package com.almworks.structure.gantt.graph.basic;

import com.almworks.integers.LongSet;

import java.util.Collections;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;

/**
 * <p> Describes the update of {@link BasicGraph}.
 */
public class BasicGraphUpdate {
  /**
   * Fields are not copied; callers share these sets.
   */
  @NotNull
  private final BasicGraph myGraph;
  @NotNull
  private final LongSet myChanged;
  @NotNull
  private final Set<Long> myChangedHierarchically;

  @JsonCreator
  BasicGraphUpdate(
          @JsonProperty("graph") @NotNull BasicGraph graph,
          @JsonProperty("changed") @NotNull LongSet changed,
          @JsonProperty("changedHierarchically") @NotNull Set<Long> changedHierarchically) {
    myGraph = graph;
    myChanged = changed;
    myChangedHierarchically = changedHierarchically;
  }

  /**
   * The graph unchanged: no row changed.
   */
  @NotNull
  public static BasicGraphUpdate empty(@NotNull BasicGraph graph) {
    return new BasicGraphUpdate(graph, LongSet.EMPTY, Collections.emptySet());
  }

  @NotNull
  public BasicGraph getGraph() {
    return myGraph;
  }

  /**
   * @return Set of the rowIds of the {@link BasicNode} whose state (parents, dependencies, etc) has changed.
   * Excludes the rows that have been removed after the update.
   */
  @NotNull
  public LongSet getChanged() {
    return myChanged;
  }

  /**
   * @return Set of the rowIds of the {@link BasicNode} which have changed. Includes the rows removed and
   * moved, and also the rows whose dependencies have changed.
   */
  @NotNull
  public Set<Long> getChangedHierarchically() {
    return myChangedHierarchically;
  }
}
