package com.almworks.jira.structure.backup;

import com.almworks.integers.LongList;
import com.almworks.integers.LongTreeSet;
import com.almworks.jira.structure.api.backup.ErrorsContainer;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The problems met while restoring or migrating, collected as they are reported; the maps and lists are the container's
 * own, so callers fill them directly too.
 */
public class ErrorsContainerImpl implements ErrorsContainer {
  /**
   * A tree set, so invalid structure ids come out sorted.
   */
  private final LongTreeSet myInvalidStructures = new LongTreeSet();
  /**
   * Insertion-ordered maps list problems in the order they were reported.
   */
  private final Map<Long, String> myInvalidIssueMessages = new LinkedHashMap<>();
  private final Map<ItemIdentity, String> myInvalidItemMessages = new LinkedHashMap<>();
  private final Map<Long, ItemIdentitySet> myInvalidStructureItems = new LinkedHashMap<>();
  private final Map<Long, ItemIdentitySet> myInvalidHistoryItems = new LinkedHashMap<>();
  private final Map<Long, List<String>> myStructureOtherProblems = new LinkedHashMap<>();
  private final Map<Long, Collection<String>> myStructureFieldResolutionProblems = new LinkedHashMap<>();
  private final Map<Long, LongList> myInvalidStructureSynchronizers = new LinkedHashMap<>();
  private final Map<Long, String> myInvalidSynchronizerMessages = new LinkedHashMap<>();
  private final List<String> myOtherProblems = new ArrayList<>();

  @Override
  public void reportProblem(@NotNull String message) {
    myOtherProblems.add(message);
  }

  public void reportStructureOtherProblem(long structureId, @NotNull String message) {
    // Every report is kept in order, repeats included, unlike field resolution problems.
    myStructureOtherProblems.computeIfAbsent(structureId, id -> new ArrayList<>()).add(message);
  }

  /** The same problem of a structure is kept once. */
  public void reportStructureFieldResolutionProblem(long structureId, @NotNull String message) {
    myStructureFieldResolutionProblems.computeIfAbsent(structureId, id -> new LinkedHashSet<>()).add(message);
  }

  @NotNull
  @Override
  public LongTreeSet getInvalidStructures() {
    // These getters return the container's own collections, so what a caller adds through them is
    // part of the report.
    return myInvalidStructures;
  }

  @NotNull
  @Override
  public Map<Long, String> getInvalidIssueMessages() {
    return myInvalidIssueMessages;
  }

  @NotNull
  @Override
  public Map<ItemIdentity, String> getInvalidItemMessages() {
    return myInvalidItemMessages;
  }

  @NotNull
  @Override
  public Map<Long, ItemIdentitySet> getInvalidStructureItems() {
    return myInvalidStructureItems;
  }

  @NotNull
  @Override
  public Map<Long, ItemIdentitySet> getInvalidHistoryItems() {
    return myInvalidHistoryItems;
  }

  @NotNull
  @Override
  public Map<Long, List<String>> getStructureOtherProblems() {
    return myStructureOtherProblems;
  }

  @NotNull
  @Override
  public Map<Long, Collection<String>> getStructureFieldResolutionProblems() {
    return myStructureFieldResolutionProblems;
  }

  @NotNull
  @Override
  public Map<Long, LongList> getInvalidStructureSynchronizers() {
    return myInvalidStructureSynchronizers;
  }

  @NotNull
  @Override
  public Map<Long, String> getInvalidSynchronizerMessages() {
    return myInvalidSynchronizerMessages;
  }

  @NotNull
  @Override
  public List<String> getOtherProblems() {
    return myOtherProblems;
  }
}
