/*
 * Keeps sub-tasks of chosen issue types under their parents in a structure, and works in the
 * inbound direction only. Configuration arrives from a web form as a comma-separated ID string, is
 * checked against the sub-task types SubTaskManager reports, and is kept in SubtasksSyncParams.
 * Full resync and incremental sync both go through sync0. sync0 checks edit permission,
 * parameters, types and the source forest, then hands the merge to SyncUtil.mergeSubtasks. An
 * incremental run passes only the issues SyncUtil picks from the changed lists. Unless a system
 * property is set, every run also moves sub-tasks back from other parents.
 */
package com.almworks.jira.structure.ext.sync.subtasks;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureServices;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.StructureEditableSynchronizer;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.ext.sync.AbstractBackwardsCompatibleIssueListeningSynchronizer;
import com.almworks.jira.structure.ext.sync.SyncUtil;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The subtasks synchronizer. It finds all sub-tasks and:
 * <ul>
 *   <li>ensures all sub-tasks are somewhere in the structure;</li>
 *   <li>moves sub-tasks to their parents.</li>
 * </ul>
 */
public class SubtasksSynchronizer extends AbstractBackwardsCompatibleIssueListeningSynchronizer<SubtasksSyncParams>
  implements StructureEditableSynchronizer
{
  /**
   * Reverts to the 1.2 handling of moving sub-tasks, where sub-tasks are not moved back from other parents
   * during incremental sync. Enabled only through a system property.
   */
  private static final boolean REVERT_TO_HANDLING_1_2 = "true".equals(System.getProperty("structure.sync.subtasks.nomoveback"));

  private static final Logger logger = LoggerFactory.getLogger(SubtasksSynchronizer.class);

  private final SubTaskManager mySubtaskManager;
  private final StructurePluginHelper myHelper;

  public SubtasksSynchronizer(StructureServices structureServices, SubTaskManager subtaskManager, StructurePluginHelper helper) {
    super(structureServices, SubtasksSyncParams.class);
    mySubtaskManager = subtaskManager;
    myHelper = helper;
  }

  /**
   * Available only while sub-tasks are switched on, as SubTaskManager reports it.
   */
  public boolean isAvailable() {
    return mySubtaskManager.isSubTasksEnabled();
  }

  public boolean isAutosyncSupported() {
    return true;
  }

  /**
   * Only INBOUND is accepted, and resync returns at once for any other direction.
   */
  public boolean isDirectionSupported(@NotNull SyncDirection direction) {
    return direction == SyncDirection.INBOUND;
  }

  /**
   * Lists the translated names of the configured types, separated by ", ", in the set's iteration
   * order. A HashSet does not fix that order. IDs that no longer match a sub-task type are left
   * out.
   */
  public String getConfigDescription(Object parameters) {
    SubtasksSyncParams params = castParameters(parameters);
    if (params == null)
      return "";
    Set<IssueType> types = getSubtaskTypeSet(params.getSubtaskTypes());
    StringBuilder b = new StringBuilder();
    String prefix = "";
    I18nHelper i18n = getDescriptor().getI18nBean();
    for (IssueType type : types) {
      b.append(prefix);
      b.append(type.getNameTranslation(i18n));
      prefix = ", ";
    }
    return getText("s.sync.subtasks.name", b.toString());
  }

  public List<String> getConfigDescriptionDetails(Object parameters) {
    return Collections.emptyList();
  }

  @Override
  public Object buildParametersFromForm(@NotNull Map<String, ?> formParameters, @NotNull JiraWebActionSupport action) {
    SubtasksSyncParams r = new SubtasksSyncParams();
    String typeString = StructureUtil.getSingleParameter(formParameters, "types");
    Set<IssueType> typeSet = getSubtaskTypeSet(typeString);
    // A missing or empty value, or one matching no sub-task type, gives an empty set. The form
    // then gets an error on the "types" field and null is returned instead of parameters.
    if (typeSet.isEmpty()) {
      action.addError("types", getDescriptor().getI18nBean().getText("s.sync.subtasks.error.type"));
      return null;
    }
    // The raw string is stored, not the matched IDs, so unknown IDs stay in it and are filtered
    // again on every later use.
    r.setSubtaskTypes(typeString);
    return r;
  }

  @Override
  public void addFormParameters(Object syncParams, @NotNull Map<String, Object> formParams) {
    SubtasksSyncParams params = castParameters(syncParams);
    if (params == null)
      return;
    formParams.put("types", params.getSubtaskTypes());
  }

  public Collection<IssueType> getAllSubtaskTypes() {
    //noinspection unchecked
    return mySubtaskManager.getSubTaskIssueTypeObjects();
  }

  /**
   * Maps a comma-separated ID list to the sub-task types whose getId is in it. For example, " 3, 5
   * " with sub-task types 3 and 7 gives {type 3}. Null or empty input, or no sub-task types at
   * all, gives an empty set.
   */
  @SuppressWarnings("unchecked")
  public Set<IssueType> getSubtaskTypeSet(String subtaskTypeIds) {
    if (subtaskTypeIds == null || subtaskTypeIds.length() == 0)
      return Collections.emptySet();
    Collection<IssueType> issueTypes = mySubtaskManager.getSubTaskIssueTypeObjects();
    if (issueTypes.isEmpty())
      return Collections.emptySet();
    Set<String> ids = Util.splitTrim(subtaskTypeIds, ",", new HashSet<String>());
    HashSet<IssueType> r = new HashSet<IssueType>();
    for (IssueType issueType : issueTypes) {
      if (ids.contains(issueType.getId()))
        r.add(issueType);
    }
    return r;
  }

  public void resync(@NotNull SyncInstance instance, @NotNull SyncDirection direction) {
    if (direction != SyncDirection.INBOUND)
      return;
    // A null issue list means no restriction to particular issues, and true asks for moving
    // sub-tasks from other parents.
    sync0(instance, null, true);
  }

  public void sync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data) {
    LongList structureChanged = data.getStructureChangedSorted();
    LongList jiraChanged = data.getJiraChangedSorted();
    if (structureChanged.isEmpty() && jiraChanged.isEmpty())
      return;
    // Narrows the structure and Jira changes to the issues SyncUtil selects for sub-task checks;
    // nothing runs when that list is empty.
    LongList affected = SyncUtil.getIssuesToCheckForSubtasks(structureChanged, jiraChanged, myHelper);
    if (affected.isEmpty())
      return;
    sync0(instance, affected, false);
  }

  private void sync0(SyncInstance instance, LongList checkIssues, boolean moveFromOtherParents) {
    long structureId = instance.getStructureId();
    // The last argument is true on incremental runs, where an issue list is given.
    SyncLogger syncLog = new SyncLogger(logger, instance, myStructureManager, checkIssues != null);
    if (!verifyStructureEditPermissions(structureId, syncLog))
      return;
    SubtasksSyncParams params = castParameters(instance.getParameters());
    if (params == null)
      return;
    Set<IssueType> types = getSubtaskTypeSet(params.getSubtaskTypes());
    if (types.isEmpty()) {
      syncLog.warn("could not run: no sub-task types available");
      return;
    }
    Forest forest = getSourceForest(instance, syncLog);
    if (forest == null) {
      syncLog.warn("could not run: no forest");
      return;
    }
    // With the property unset, moving from other parents is forced on for incremental runs too.
    // Only when it is "true" does an incremental run keep false.
    if(!REVERT_TO_HANDLING_1_2)
      moveFromOtherParents = true;
    try {
      SyncUtil.mergeSubtasks(instance.getStructureId(), forest, checkIssues, moveFromOtherParents, types, myHelper, myStructureManager, syncLog);
    } catch (StructureException e) {
      syncLog.warnException(e, "could not run");
    }
  }
}
