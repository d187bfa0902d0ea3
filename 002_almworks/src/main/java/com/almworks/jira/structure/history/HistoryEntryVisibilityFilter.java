/*
 * Removes issues the given user may not see from history entries, forest versions and forests.
 * Each filter method first queues issue IDs not yet checked into an input buffer. It asks
 * StructurePluginHelper.matchIssuesSorted about them in one call and records the returned IDs as
 * invisible. It then filters forests with a predicate over that set and rebuilds path and sibling
 * lists without those IDs. The checked and invisible sets persist across calls, so one instance
 * caches results for its user. New objects are built only when some part changed.
 */
package com.almworks.jira.structure.history;

import com.almworks.integers.DynamicLongSet;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.La;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes all invisible issues from forest history entries and forest version.
 */
public class HistoryEntryVisibilityFilter {
  private static final Logger logger = LoggerFactory.getLogger(HistoryEntryVisibilityFilter.class);
  
  /**
   * Every positive ID already sent for checking; later calls skip these.
   */
  private final DynamicLongSet myCheckedIssues = new DynamicLongSet();
  /**
   * IDs found invisible; the set grows across calls and nothing shown here clears it.
   */
  private final DynamicLongSet myInvisibleIssues = new DynamicLongSet();

  /**
   * Predicate for Forest.filter that keeps an issue unless it is in the invisible set.
   */
  private final La<Long, Boolean> myVisibleFilter = new La<Long, Boolean>() {
    @Override
    public Boolean la(Long argument) {
      return !myInvisibleIssues.contains(argument);
    }
  };

  /**
   * Scratch buffers shared by all calls on this instance, without locking.
   */
  private final LongArray myInputBuffer = new LongArray();
  private final LongArray myOutputBuffer = new LongArray();
  private final StructurePluginHelper myHelper;
  private final User myUser;

  /**
   * @param helper structure helper
   * @param user requesting user
   * @param query unused
   */
  public HistoryEntryVisibilityFilter(StructurePluginHelper helper, User user, HistoryQuery query) {
    myHelper = helper;
    myUser = user;
  }

  /**
   * Filters the given history entry to hide invisible items.
   *
   * @param entry original history entry
   * @return if any of the entry's forest issues are visible, the entry with invisible items removed;
   *  otherwise {@code null}
   */
  public HistoryEntry filterEntry(HistoryEntry entry) {
    if (entry == null)
      return null;
    Forest forest = entry.forest;
    myInputBuffer.clear();
    collectIssuesToCheck(forest.getIssues());
    collectIssuesToCheck(entry.pathFrom);
    collectIssuesToCheck(entry.pathTo);
    
    try {
      checkIssueVisibility();
    } catch (SearchException e) {
      logger.warn("Error matching issues", e);
      // If the visibility check fails, the whole entry is dropped rather than shown unchecked.
      return null;
    }

    Forest filtered = forest.filter(myVisibleFilter);
    // An entry is dropped when none of its forest issues is visible, even if path items are.
    if (filtered.isEmpty())
      return null;

    LongList pathFrom = removeInvisible(entry.pathFrom);
    LongList pathTo = removeInvisible(entry.pathTo);
    
    // Compared by reference: removeInvisible returns the same list when nothing is hidden, so the
    // original entry comes back when nothing changed.
    if (filtered != forest || pathFrom != entry.pathFrom || pathTo != entry.pathTo)
      entry = new HistoryEntry(entry.structure, entry.version, entry.userKey, entry.synchronizer,
        entry.timestamp, entry.type, filtered,
        pathFrom, entry.afterFrom, pathTo, entry.afterTo, entry.moveDirection);
    
    return entry;
  }

  public ForestVersion filterVersion(ForestVersion version) {
    if (version == null)
      return null;
    myInputBuffer.clear();
    // Issues of the change and of the full forest are checked in one batch.
    collectIssuesToCheck(version.change.forest.getIssues());
    collectIssuesToCheck(version.change.pathFrom);
    collectIssuesToCheck(version.change.pathTo);
    collectIssuesToCheck(version.fullForest.getIssues());
    collectIssuesToCheck(version.precedingSiblingsFrom);
    collectIssuesToCheck(version.precedingSiblingsTo);

    try {
      checkIssueVisibility();
    } catch (SearchException e) {
      logger.warn("Error matching issues", e);
      return null;
    }

    Forest filtered = version.change.forest.filter(myVisibleFilter);
    // The version is dropped when its change becomes empty. By contrast, an empty full forest
    // below does not drop it.
    if (filtered.isEmpty())
      return null;

    LongList pathFrom = removeInvisible(version.change.pathFrom);
    LongList pathTo = removeInvisible(version.change.pathTo);
    
    HistoryEntry change = version.change;
    if (filtered != change.forest || pathFrom != change.pathFrom || pathTo != change.pathTo)
      change = new HistoryEntry(change.structure, change.version, change.userKey, change.synchronizer,
        change.timestamp, change.type, filtered,
        pathFrom, change.afterFrom, pathTo, change.afterTo, change.moveDirection);

    filtered = version.fullForest.filter(myVisibleFilter);
    LongList siblingsFrom = removeInvisible(version.precedingSiblingsFrom);
    LongList siblingsTo = removeInvisible(version.precedingSiblingsTo);
    if (change != version.change || filtered != version.fullForest || siblingsFrom != version.precedingSiblingsFrom ||
      siblingsTo != version.precedingSiblingsTo)
    {
      version = new ForestVersion(filtered, change, siblingsFrom, siblingsTo);
    }
    return version;
  }

  public Forest filterForest(Forest forest) {
    myInputBuffer.clear();
    collectIssuesToCheck(forest.getIssues());

    try {
      checkIssueVisibility();
    } catch (SearchException e) {
      logger.warn("Error matching issues", e);
      return null;
    }

    return forest.filter(myVisibleFilter);
  }

  private void collectIssuesToCheck(LongList issues) {
    if (issues == null || issues.isEmpty())
      return;
    for (LongIterator it : issues)
      collectIssueToCheck(it.value());
  }

  private void collectIssueToCheck(long issue) {
    if (issue <= 0)
      return;
    // DynamicLongSet.add returns true only for a new ID, so each issue is queried at most once per
    // instance.
    if (myCheckedIssues.add(issue))
      myInputBuffer.add(issue);
  }

  private void checkIssueVisibility() throws SearchException {
    if (!myInputBuffer.isEmpty()) {
      myInputBuffer.sort();
      myOutputBuffer.clear();
      try {
        myHelper.matchIssuesSorted(myInputBuffer, myUser, null, false, false, myOutputBuffer);
      } catch (SearchException e) {
        // On failure the whole batch is unmarked, so a later call queries these IDs again.
        for (LongIterator it : myInputBuffer)
          myCheckedIssues.remove(it.value());
        throw e;
      }
      if (!myOutputBuffer.isEmpty()) {
        myInvisibleIssues.addAll(myOutputBuffer);
      }
    }
  }

  /**
   * Copy on write: the result is created at the first invisible ID and seeded with the visible
   * prefix. For example, [4,7,9] with 7 hidden gives [4] at i=1 and then [4,9]. With nothing
   * hidden, the source itself is returned.
   */
  private LongList removeInvisible(LongList source) {
    if (source == null || source.isEmpty())
      return source;
    LongArray result = null;
    int i = 0;
    LongIterator it = source.iterator();
    while (it.hasNext()) {
      long issue = it.nextValue();
      if (!myInvisibleIssues.contains(issue)) {
        if (result != null)
          result.add(issue);
      } else if (result == null) {
        result = new LongArray(source.size() - 1);
        result.addAll(source.subList(0, i));
      }
      i++;
    }
    return result == null ? source : result;
  }
}
