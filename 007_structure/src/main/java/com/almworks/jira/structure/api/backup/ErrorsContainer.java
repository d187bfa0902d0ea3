package com.almworks.jira.structure.api.backup;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSortedSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The problems met while restoring or migrating a backup: issues, items, structures and
 * synchronizers that could not be restored, with messages.
 */
public interface ErrorsContainer extends ErrorsReporter {
  /**
   * Ids of structures that could not be restored.
   */
  @NotNull
  LongSortedSet getInvalidStructures();

  /**
   * @return message for each issue id that could not be restored
   */
  @NotNull
  Map<Long, String> getInvalidIssueMessages();

  @NotNull
  Map<ItemIdentity, String> getInvalidItemMessages();

  /**
   * @return for each structure, the items of its forest that could not be restored
   */
  @NotNull
  Map<Long, ItemIdentitySet> getInvalidStructureItems();

  /**
   * The map is keyed by structure id, like the structure items above.
   */
  @NotNull
  Map<Long, ItemIdentitySet> getInvalidHistoryItems();

  @NotNull
  Map<Long, List<String>> getStructureOtherProblems();

  @NotNull
  Map<Long, Collection<String>> getStructureFieldResolutionProblems();

  /**
   * Synchronizer ids that failed, by structure id; the messages are keyed by synchronizer id
   * below.
   */
  @NotNull
  Map<Long, LongList> getInvalidStructureSynchronizers();

  @NotNull
  Map<Long, String> getInvalidSynchronizerMessages();

  @NotNull
  List<String> getOtherProblems();
}
