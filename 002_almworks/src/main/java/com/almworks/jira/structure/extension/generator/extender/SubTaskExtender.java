/*
 * Adds each non-sub-task issue row's sub-tasks as child rows in a generated structure, optionally
 * limited to selected sub-task issue types. getExtenderFunction wires link lookups, a per-parent
 * fallback and a change filter into a level-preloading function. Every child lookup drops issues
 * the current user cannot see and issues of unselected types. The form and summary methods convert
 * between the stored "typeIds" parameter and the form's "typeIds"/"allTypes" pair. Drag actions
 * become MoveEffect and ReorderEffect objects, which re-check issue state and permissions when
 * applied and then change the sub-task's parent or position.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.cache.subtask.SubTaskIssueCache;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.IssueLinksUtil;
import com.almworks.jira.structure.extension.generator.ConsumesNewItems;
import com.almworks.jira.structure.row.RowUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold only injected services; per-generator settings arrive in each call's parameters
 * map and are parsed into Parameters.
 */
@ConsumesNewItems
public class SubTaskExtender extends AbstractGenerator.Extender {
  private static final Logger logger = LoggerFactory.getLogger(SubTaskExtender.class);
  /**
   * Used only for the warning keyed "SubtaskExtender.LinkTypes" about multiple sub-task link
   * types.
   */
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(SubTaskExtender.logger);
  private final SubTaskManager mySubTaskManager;
  private final StructurePluginHelper myHelper;
  private final ConstantsManager myConstantsManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueUpdater myIssueUpdater;
  private final IssueEventBridge myIssueEventBridge;
  private final ItemResolver myItemResolver;
  private final ForestAccessCache myPermissionsCache;
  private final ProjectScopeCache myScopeCache;
  private final SubTaskIssueCache mySubTaskCache;
  private final IssueLinksBulkSource myLinkSource;
  private final StructureLuceneHelper myLuceneHelper;

  public SubTaskExtender(SubTaskManager subTaskManager, StructurePluginHelper helper, ConstantsManager constantsManager,
    IssueUpdater issueUpdater, IssueEventBridge issueEventBridge, ItemResolver itemResolver,
    ForestAccessCache permissionsCache, ProjectScopeCache scopeCache, SubTaskIssueCache subTaskCache,
    IssueLinksBulkSource linkSource, IssueLinkTypeManager linkTypeManager, StructureLuceneHelper luceneHelper)
  {
    mySubTaskManager = subTaskManager;
    myHelper = helper;
    myConstantsManager = constantsManager;
    myIssueUpdater = issueUpdater;
    myIssueEventBridge = issueEventBridge;
    myItemResolver = itemResolver;
    myPermissionsCache = permissionsCache;
    myScopeCache = scopeCache;
    mySubTaskCache = subTaskCache;
    myLinkSource = linkSource;
    myLinkTypeManager = linkTypeManager;
    myLuceneHelper = luceneHelper;
  }

  @Override
  public ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context)
  {
    Parameters params = getParameters(parameters);

    // Every link type flagged as a sub-task link type; with more than one, each bulk link query
    // has to match several types.
    List<Long> linkTypeIds = findSubTaskLinkTypes();
    if (linkTypeIds.size() > 1) {
      considerateLogger.warn("SubtaskExtender.LinkTypes",
        "Subtasks have more than one link type. It can cause performance degradation.");
    }

    // Maps a batch of issue ids to those whose type is not selected; with no selected types
    // nothing is returned, so nothing is dropped.
    Function<LongSizedIterable, LongSizedIterable> findIgnorable = issueIds -> findIgnorableIssues(issueIds, params.typeIds);

    // Walks sub-task links inward, from children to their parents, with no permission or scope
    // caches and no filter. The change filter uses it to find which parent rows a changed sub-task
    // affects.
    Function<LongSizedIterable, LongIterable> getParentIssues = childIds -> IssueLinksUtil
      .collectMatchingLinkedIssues(childIds, linkTypeIds, LinkDirection.INWARD, true, myLinkSource, null, null,
        null, null);
    IssueExtenderChangeFilter filter = IssueExtenderChangeFilter.getOrCreate(context, true, getParentIssues, myScopeCache);

    // Root validation keeps only visible non-sub-task issues. The bulk loader follows sub-task
    // links outward through the permission and scope caches, drops ignorable types and feeds each
    // result to the cache. getChildIssueIds serves one parent at a time, and the link source
    // supplies the bulk threshold.
    return new LevelPreloadingIssueExtenderFunction(roots -> validateNonSubTaskIssueRoots(roots, context),
      filter, getParentIssues,
      (cache, issueIds) -> IssueLinksUtil
        .collectMatchingLinkedIssues(issueIds, linkTypeIds, LinkDirection.OUTWARD, true, myLinkSource, myPermissionsCache,
          myScopeCache, findIgnorable, cache::add),
      parent -> getChildIssueIds(parent, params), myLinkSource.adviseBulkThreshold(), context);
  }

  /**
   * Reads one parent's sub-task links in their stored order and keeps positive destination ids. It
   * then removes ids invisible to the current user, with security override honoured, and ids of
   * unselected types. Example: links to 10, 11 and 12, with 11 invisible and 12 of an unselected
   * type, give [10].
   */
  protected LongList getChildIssueIds(long parentId, Parameters params) {
    List<IssueLink> links = mySubTaskManager.getSubTaskIssueLinks(parentId);
    if (links.isEmpty())
      return LongList.EMPTY;

    LongArray subTaskIds = new LongArray(links.size());
    for (IssueLink link : links) {
      // Links whose destination id is not positive after nnl are skipped.
      long otherId = StructureUtil.nnl(link.getDestinationId());
      if (otherId > 0) {
        subTaskIds.add(otherId);
      }
    }

    // The collector removes each invisible id directly from subTaskIds, so the type check below
    // only reads the issues that are still visible.
    myPermissionsCache.collectInvisibleIssues(subTaskIds, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), Util.asLongCollector(subTaskIds::remove));
    subTaskIds.removeAll(findIgnorableIssues(subTaskIds, params.typeIds));

    return subTaskIds;
  }

  @NotNull
  private List<Long> findSubTaskLinkTypes() {
    return myLinkTypeManager.getIssueLinkTypes(false).stream()
      .filter(IssueLinkType::isSubTaskLinkType)
      .map(IssueLinkType::getId)
      .collect(Collectors.toList());
  }

  @NotNull
  private LongSet validateNonSubTaskIssueRoots(@NotNull LongList roots, @NotNull GenerationContext context) {
    LongOpenHashSet result = LongOpenHashSet.createForAdd(roots.size());
    context.previewForest().scanAllRows(roots, row -> {
      if (RowUtil.isVisibleIssue(row)) {
        result.add(row.getItemId().getLongId());
      }
    });
    if (!result.isEmpty()) {
      // optimization: not loading isSubTask for each issue into memory, but retrieve subtasks from the cache
      mySubTaskCache.collectSubTaskIssues(result, Util.asLongCollector(result::remove));
    }
    return result;
  }

  /**
   * Finds issues from the given collection which should be ignored.
   */
  @NotNull
  private LongList findIgnorableIssues(LongSizedIterable subTaskIds, Set<String> typeIds) {
    if (subTaskIds.isEmpty() || typeIds.isEmpty())
      return LongList.EMPTY;
    try {
      LongArray ignoreIssueIds = new LongArray(subTaskIds.size());
      myLuceneHelper.readIssueField(subTaskIds, null, "type", (long issueId, String value) -> {
        if (!typeIds.contains(value))
          ignoreIssueIds.add(issueId);
      });
      return ignoreIssueIds;
    } catch (SearchException e) {
      logger.error("Error checking sub-task types", e);
      return LongList.EMPTY;
    }
  }

  /**
   * A null Parameters or an empty type set both mean no type restriction.
   */
  private static boolean isAllTypes(Parameters p) {
    return p == null || p.typeIds.isEmpty();
  }

  public Collection<IssueType> getSubtaskTypes() {
    return myConstantsManager.getSubTaskIssueTypeObjects();
  }

  public boolean isSubtaskSystemEnabled() {
    return mySubTaskManager.isSubTasksEnabled();
  }

  /**
   * The generator is offered only while the sub-task system is enabled.
   */
  public boolean isAvailable() {
    return isSubtaskSystemEnabled();
  }

  /**
   * Called first by every form method, so a disabled sub-task system stops form handling with a
   * localized message.
   */
  private void checkSubtaskSystemEnabled() throws GeneratorUnavailableException {
    if (!isSubtaskSystemEnabled())
      throw new GeneratorUnavailableException("subtasks are disabled",
        StructureUtil.getTextInCurrentUserLocale("s.gen.ext.subtasks.error.subtasks-disabled"));
  }

  /**
   * A new form starts with no types ticked and "allTypes" set.
   */
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    checkSubtaskSystemEnabled();
    form.put("typeIds", Collections.emptySet());
    form.put("allTypes", true);
  }

  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form)
    throws GeneratorUnavailableException
  {
    checkSubtaskSystemEnabled();
    Parameters params = getParameters(parameters);
    form.put("typeIds", params.typeIds);
    // An explicit "allTypes" in the stored parameters wins; otherwise it is derived from whether
    // typeIds is empty.
    form.put("allTypes", parameters.containsKey("allTypes") ? StructureUtil.getSingleParameterBoolean(parameters, "allTypes") : isAllTypes(params));
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters)
  {
    Parameters params = getParameters(parameters);
    boolean isAllTypes = isAllTypes(params);
    // "typeNames" is null when all types apply; otherwise it joins the names of the known selected
    // types.
    summaryParameters.put("typeNames", isAllTypes ? null : getSubTaskTypeNames(params.typeIds));
    summaryParameters.put("allTypes", isAllTypes);
  }

  private String getSubTaskTypeNames(Set<String> typeIds) {
    StringBuilder res = new StringBuilder();
    // sep stays empty until a name is appended, so skipped unknown ids leave no stray ", ".
    // Example: ids {"5","7"} with 7 unknown produce just the name of type 5.
    String sep = "";
    for (String typeId : typeIds) {
      IssueType subTaskIssueType = mySubTaskManager.getSubTaskIssueType(typeId);
      if (subTaskIssueType == null) {
        logger.warn("illegal sub-task issue id: " + typeId);
        continue;
      }
      res.append(sep).append(subTaskIssueType.getName());
      sep = ", ";
    }
    return res.toString();
  }

  
  @NotNull
  private Parameters getParameters(Map<String, Object> parameters) {
    // Parameters copies the multi-valued "typeIds" into an immutable set.
    return new Parameters(StructureUtil.getMultiParameter(parameters, "typeIds"));
  }

  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form,
    @NotNull ErrorCollection errors) throws GeneratorUnavailableException
  {
    checkSubtaskSystemEnabled();
    // With "allTypes" ticked, the result stores typeIds as null and every other form value is
    // ignored.
    if (StructureUtil.getSingleParameterBoolean(form, "allTypes"))
      return mapOf(
        "typeIds", null
      );
    // Ids of every sub-task issue type currently defined; each submitted id outside this set adds
    // an error and is dropped.
    HashSet<String> types = JiraFunc.ISSUETYPE_ID.hashSet(getSubtaskTypes());
    Parameters parameters = new Parameters(StructureUtil.getMultiParameter(form, "typeIds"));
    // Parameters holds an immutable set, so unknown types are removed from a copy
    Set<String> typeIds = new LinkedHashSet<>(parameters.typeIds);
    Iterator<String> ii = typeIds.iterator();
    while (ii.hasNext()) {
      String typeId = ii.next();
      if (!types.contains(typeId)) {
        errors.addError("typeIds", StructureUtil.getTextInCurrentUserLocale("s.gen.ext.subtasks.error.no-type", typeId));
        ii.remove();
      }
    }
    Map<String, Object> result = new HashMap<>();
    result.put("typeIds", typeIds);
    // No type is left, either because none was submitted or because all were unknown, so a second
    // error is added and "allTypes" is stored as false.
    if (typeIds.isEmpty()) {
      errors.addError("typeIds", StructureUtil.getTextInCurrentUserLocale("s.gen.ext.subtasks.error.no-type-selected"));
      result.put("allTypes", false);
    }
    return result;
  }

  @Override
  @Nullable
  public ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    Parameters params = getParameters(parameters);
    return new SubTaskActionHandler(params);
  }

  /**
   * Turns row drags into effect pairs, where the second effect restores the earlier state; the
   * effects validate again when applied.
   */
  private class SubTaskActionHandler implements ActionHandler.ExtenderActionHandler {
    private final Parameters myParameters;

    public SubTaskActionHandler(Parameters parameters) {
      myParameters = parameters;
    }

    @Override
    public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from,
      @Nullable StructurePosition to, @NotNull HandlingContext context)
    {
      // A move with no target position yields with the "no parent" message.
      if (to == null) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.no-parent"));
      } else if (CoreIdentities.isIssue(extension.getItemId()) && CoreIdentities.isIssue(to.getUnder().getItemId())) {
        Issue subTask = extension.getItem(Issue.class);
        Issue newParent = to.getUnder().getItem(Issue.class);
        if (subTask == null || newParent == null) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
        } else {
          // A target with no preceding issue row gives afterId 0, which reorderSubTask treats as
          // the first position.
          Issue newAfter = to.getAfter().getItem(Issue.class);
          Issue oldParent = subTask.getParentObject();
          Issue oldAfter = from == null ? null : from.getAfter().getItem(Issue.class);

          MoveEffect effect = new MoveEffect(
            StructureUtil.nnl(subTask.getId()),
            subTask,
            newParent.getId(),
            newAfter == null ? 0 : newAfter.getId(),
            myParameters);

          // The inverse puts the sub-task back under its current parent after the row that
          // preceded it at the source. It is null when the issue has no parent.
          MoveEffect inverse = oldParent == null ? null : new MoveEffect(
            StructureUtil.nnl(subTask.getId()),
            subTask,
            oldParent.getId(),
            oldAfter == null ? 0 : oldAfter.getId(),
            myParameters);

          context.effect(effect, inverse);
        }
      } else {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.not-an-issue"));
      }
    }

    @Override
    public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from,
      @NotNull StructurePosition to, @NotNull HandlingContext context)
    {
      // Compares the item ids of the rows preceding the extension at the source and at the target;
      // if they match, nothing moves and no effect is added.
      long toId = to.getAfter().getItemId().getLongId();
      long fromId = from.getAfter().getItemId().getLongId();
      if (fromId != toId) {
        context.effect(
          new ReorderEffect(extension.getItemId().getLongId(), toId),
          new ReorderEffect(extension.getItemId().getLongId(), fromId));
      }
    }

    @NotNull
    @Override
    public String getAddOptionDescription() {
      // Adding a sub-task row is described the same way as moving it.
      return getMoveOptionDescription();
    }

    @NotNull
    @Override
    public String getMoveOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.option.move");
    }

    @NotNull
    @Override
    public String getReorderOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.option.reorder");
    }
  }

  /**
   * Checks whether user is allowed to move the subtask (without actually checking which user would own the subtask if
   * parent was changed)
   *
   * @param subTask       Issue to move
   * @param newParent     The issue, which should be a new parent.
   * @return i18n'ed error message if move is not permitted, null otherwise
   */
  private String checkMoveSubTaskPermissions(Issue subTask, Issue newParent) {
    if (!myHelper.getPermissionManager().hasPermission(ProjectPermissions.MOVE_ISSUES, subTask, StructureAuth.getUser())) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.no-move-perm");
    }
    if (!subTask.getProjectId().equals(newParent.getProjectId())) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.different-project");
    } else if (newParent.getId().equals(subTask.getId())) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.parent-itself");
    } else if (!newParent.isEditable()) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.parent-not-editable");
    } else {
      return null;
    }
  }

  /**
   * Changing sub-task order requires edit permission on the parent.
   */
  private boolean isReorderingAllowed(Issue issue) {
    return myHelper.getPermissionManager()
      .hasPermission(ProjectPermissions.EDIT_ISSUES, issue, StructureAuth.getUser());
  }

  /**
   * Moves the {@code subTask} from its current position under {@code parent} to the position after the {@code moveAfter}, preserving the relative order, if possible.
   * Throws if sub-task was not in the list of sub-tasks around the moveAfter {@code Issue}.
   *
   * @param parent      parent of the issue
   * @param subTask     Issue to move
   * @param moveAfter   first Issue before the newly reordered subTask. Can be null if sub-task should be placed in the first position
   * @throws StructureException when sub-task cannot be reordered.
   */
  private void reorderSubTask(Issue parent, @NotNull Issue subTask, @Nullable Issue moveAfter)
    throws StructureException
  {
    // Index i is a position in the parent's current sub-task link list. sequence starts at 0 when
    // there is no moveAfter, meaning the first position.
    List<IssueLink> subTaskIssueLinks = mySubTaskManager.getSubTaskIssueLinks(parent.getId());
    Long currentSequence = null;
    Long sequence = moveAfter == null ? 0L : null;
    long idx = 0;
    for (IssueLink issueLink : subTaskIssueLinks) {
      if (currentSequence == null && issueLink.getDestinationId().equals(subTask.getId())) {
        currentSequence = idx;
      }
      // When sequence is already set, moveAfter is never dereferenced, so a null moveAfter is
      // never touched here. If the sub-task has not been seen yet, the target is moveAfter's index
      // plus one. Otherwise it is the index itself, because removing the earlier sub-task shifts
      // the later ones down. Example: [A,S,B,C] with S after C gives current 1 and target 3.
      // [B,C,S] with S after B gives target 1 and current 2.
      if (sequence == null && issueLink.getDestinationId().equals(moveAfter.getId())) {
        sequence = idx + (currentSequence == null ? 1 : 0);
      }
      idx++;
    }

    // Either the sub-task or moveAfter is missing from this parent's sub-task links.
    if (currentSequence == null || sequence == null) {
      throw StructureErrors.UPDATE_ITEM_FAILED
        .forItem(subTask.getId() == null ? null : CoreIdentities.issue(subTask.getId()))
        .withMessage("Sub-tasks cannot be reordered");
    }

    // An equal target means the sub-task is already in place, so nothing is stored.
    if (!currentSequence.equals(sequence)) {
      mySubTaskManager.moveSubTask(parent, currentSequence, sequence);
    }
  }

  /**
   * Each id given here is reported as an ISSUE_UPDATED change.
   */
  private void reportChanges(long... issueIds) {
    myIssueEventBridge.reportChanges(new LongArray(issueIds), JiraChangeType.ISSUE_UPDATED);
  }

  /**
   * Holds ids rather than issues, so apply works on the current issue state. The Issue object is
   * kept only when the sub-task id is 0 and cannot be resolved.
   */
  private class MoveEffect implements ActionEffect {
    private final long mySubTaskId;
    private final Issue mySubTask;
    private final long myParentId;
    private final long myAfterId;
    private final Parameters myParameters;

    public MoveEffect(long subTaskId, Issue subTask, long parentId, long afterId, Parameters parameters) {
      assert subTaskId >= 0 : subTaskId;
      assert parentId > 0 : parentId;
      mySubTaskId = subTaskId;
      mySubTask = mySubTaskId > 0 ? null : subTask;
      myParentId = parentId;
      myAfterId = afterId;
      myParameters = parameters;
    }

    @Override
    public void apply(@NotNull EffectContext context) {
      // Checks run in order: both issues resolve (block), new parent is not a sub-task (yield),
      // moved issue is a sub-task with a parent (yield), permissions, then type filter.
      Issue subTask = mySubTaskId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(mySubTaskId), Issue.class) : mySubTask;
      Issue parent = myItemResolver.resolveItem(CoreIdentities.issue(myParentId), Issue.class);
      if (subTask == null || parent == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
        return;
      }
      if (parent.isSubTask()) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.parent-sub-task"));
        return;
      }
      // The old parent id is captured before any change so it can be reported afterwards; the next
      // check guarantees it is non-null.
      Long parentId = subTask.getParentId();
      if (!subTask.isSubTask() || parentId == null) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.not-a-sub-task"));
        return;
      }
      if (!parentId.equals(parent.getId())) {
        // check permission only if we're moving
        String check = checkMoveSubTaskPermissions(subTask, parent);
        if (check != null) {
          context.block(check);
          return;
        }
      }
      // Sub-tasks of unselected types are blocked unless all types are allowed.
      if (!isAllTypes(myParameters) && !myParameters.typeIds.contains(subTask.getIssueTypeId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.unsupported-type"));
        return;
      }

      final boolean changeParent = !parent.getId().equals(subTask.getParentId());
      final boolean reorder = isReorderingAllowed(parent);
      // afterId 0 leaves after null, which places the sub-task first when reordering.
      final Issue after = myAfterId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myAfterId), Issue.class) : null;
      
      // The explanation stays null when the parent is unchanged and reordering is not permitted.
      String explanation = null;
      if (changeParent) {
        explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.effect.move", subTask.getKey(), parent.getKey());
      } else if (reorder) {
        explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.effect.reorder", subTask.getKey());
      }

      // The parent change is applied through SubTaskManager and then saved with IssueUpdater.
      // Reordering runs only if permission still holds and after is absent or a sub-task. An after
      // issue under another parent makes reorderSubTask throw.
      context.effect(explanation, () -> {
        try {
          if (changeParent) {
            IssueUpdateBean iub = mySubTaskManager.changeParent(subTask, parent, StructureAuth.getUser());
            myIssueUpdater.doUpdate(iub, true);
          }
          if (reorder && isReorderingAllowed(parent) && (after == null || after.isSubTask())) {
            reorderSubTask(parent, subTask, after);
          }
        } catch (RemoveException | CreateException e) {
          throw StructureErrors.UPDATE_ITEM_FAILED
            .forItem(subTask.getId() == null ? null : CoreIdentities.issue(subTask.getId()))
            .causedBy(e).withoutMessage();
        } finally {
          // Runs even on failure and reports the sub-task, the old parent and the new parent;
          // these two parents are the same id when only the order changed.
          reportChanges(subTask.getId(), parentId, parent.getId());
        }
      });
    }
  }

  /**
   * Re-checks at apply time that the issue is still a sub-task and that after shares its parent,
   * then reorders under that parent.
   */
  private class ReorderEffect implements ActionEffect {
    private final long myIssueId;
    private final long myAfterId;

    public ReorderEffect(long issueId, long afterId) {
      // afterId is not checked; 0 means first position.
      assert issueId > 0 : issueId;
      myIssueId = issueId;
      myAfterId = afterId;
    }

    @Override
    public void apply(@NotNull EffectContext context) {
      Issue issue = myItemResolver.resolveItem(CoreIdentities.issue(myIssueId), Issue.class);
      if (issue == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
        return;
      }
      Issue parent = issue.getParentObject();
      if (!issue.isSubTask() || parent == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.not-a-sub-task"));
        return;
      }
      Issue after = myAfterId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myAfterId), Issue.class) : null;
      // A positive afterId that no longer resolves is blocked rather than treated as the first
      // position.
      if (myAfterId > 0 && after == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
        return;
      }
      if (after != null) {
        if (!after.isSubTask()) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.not-a-sub-task"));
          return;
        }
        // Reordering only works within one parent's sub-task list, so an after issue under another
        // parent is blocked.
        if (!Util.equals(parent.getId(), after.getParentId())) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.different-parent"));
          return;
        }
      }

      // Checked last, after the issues are known to be valid, so structural problems are reported
      // first.
      if (!isReorderingAllowed(parent)) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.no-edit-perm"));
        return;
      }

      context.effect(
        StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.effect.reorder", issue.getKey()),
        () -> {
          try {
            reorderSubTask(parent, issue, after);
          } finally {
            // The issue and its parent are reported even if reordering throws.
            reportChanges(issue.getId(), parent.getId());
          }
        }
      );
    }
  }

  /**
   * typeIds is an immutable copy; an empty set means every sub-task type is included.
   */
  public static final class Parameters {
    @NotNull
    public final Set<String> typeIds;

    public Parameters(@NotNull Collection<String> typeIds) {
      this.typeIds = ImmutableSet.copyOf(typeIds);
    }
  }
}
