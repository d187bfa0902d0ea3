/*
 * Adds the Jira sub-tasks of each non-sub-task issue row as child rows, optionally limited to a
 * chosen set of sub-task type ids, and turns user moves and reorders of those child rows into Jira
 * changes. getExtenderFunction finds the rows to extend once, then shares that id set with a
 * change filter and with the function that emits sub-task rows. The form methods turn the
 * "typeIds" parameter into a Parameters value and back. The update handler builds MoveEffect and
 * ReorderEffect objects, which check the issues again when applied. They then change the parent,
 * the sub-task order, or both, and report the touched issues as updated.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilder;
import com.almworks.jira.structure.api2g.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api2g.generator.ItemChangeFilter;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateEffect;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.almworks.jira.structure.services.generator.ConsumesNewItems;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.StructureRunnable;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConsumesNewItems
public class SubTaskExtender extends AbstractGenerator.Extender {
  private static final Logger logger = LoggerFactory.getLogger(SubTaskExtender.class);

  private final SubTaskManager mySubTaskManager;
  private final StructurePluginHelper myHelper;
  private final ConstantsManager myConstantsManager;
  private final IssueUpdater myIssueUpdater;
  private final IssueEventBridge myIssueEventBridge;
  private final ItemResolver myItemResolver;
  private final ForestPermissionsCache myPermissionsCache;

  /**
   * JQL clause for issues whose type is not a sub-task type; it picks which rows get extended, so
   * sub-task rows never get sub-tasks of their own.
   */
  private final Query myNotSubTaskQuery = JqlQueryBuilder.newClauseBuilder()
    .not().issueTypeIsSubtask()
    .buildQuery();

  public SubTaskExtender(SubTaskManager subTaskManager, StructurePluginHelper helper, ConstantsManager constantsManager, IssueUpdater issueUpdater, IssueEventBridge issueEventBridge, ItemResolver itemResolver, ForestPermissionsCache permissionsCache)
  {
    mySubTaskManager = subTaskManager;
    myHelper = helper;
    myConstantsManager = constantsManager;
    myIssueUpdater = issueUpdater;
    myIssueEventBridge = issueEventBridge;
    myItemResolver = itemResolver;
    myPermissionsCache = permissionsCache;
  }

  /**
   * Parses the type filter, then collects the matching issue ids through GeneratorImplUtil. That
   * set, issuesSeen, is captured by both the change filter and the returned function, so both work
   * on the same snapshot.
   */
  @Override
  public StructureGenerator.Extender.ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    final Parameters params = getParameters(parameters);
    final LongSet issuesSeen = GeneratorImplUtil.collectMatchingIssueRoots(context, myNotSubTaskQuery, myHelper);
    // With no matching issue there is nothing to extend: no function is returned and no change
    // filter is registered.
    if (issuesSeen.isEmpty())
      return null;

    // a change is relevant if it touches an extended issue or a sub-task of one
    context.addItemChangeFilter(new ItemChangeFilter() {
      @Override
      public boolean accept(@NotNull Iterable<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context) {
        for (ItemIdentity itemId : itemIds) {
          // Only issue identities can match; other item kinds are ignored.
          if (CoreIdentities.isIssue(itemId)) {
            if (issuesSeen.contains(itemId.getLongId()))
              return true;
            // A sub-task whose parent is extended also counts. Example: issuesSeen = {10} and
            // changed issue 25 has parent 10, so the filter accepts.
            Issue issue = context.resolveItem(itemId, Issue.class);
            if (issue != null && issue.getParentId() != null && issuesSeen.contains(issue.getParentId()))
              return true;
          }
        }
        // Reached when no identity matches, including when the iterable is empty.
        return false;
      }
    });

    return new StructureGenerator.Extender.ExtenderFunction() {
      // Only rows for issues in issuesSeen are extended; other rows are left unchanged.
      public boolean isApplicableTo(StructureRow row) {
        return CoreIdentities.isIssue(row.getItemId()) && issuesSeen.contains(row.getItemId().getLongId());
      }

      public void extend(@NotNull StructureRow row, @NotNull ItemForestBuilder builder) {
        // Sub-task links are kept in the order the SubTaskManager returns them, which is the same
        // list reorderSubTask indexes, so row order matches sub-task sequence.
        List<IssueLink> links = mySubTaskManager.getSubTaskIssueLinks(row.getItemId().getLongId());
        if (links.isEmpty())
          return;

        LongArray subTaskIds = new LongArray(links.size());
        for (IssueLink link : links) {
          long otherId = StructureUtil.nnl(link.getDestinationId());
          // Ids that are not positive after nnl are dropped.
          if (otherId > 0)
            subTaskIds.add(otherId);
        }
        // The permissions cache reports each sub-task the current user cannot see (honouring the
        // security override flag), and the collector removes it from subTaskIds before any row is
        // built.
        myPermissionsCache.collectInvisibleIssues(subTaskIds, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), new AbstractLongCollector() {
          @Override
          public void add(long l) {
            subTaskIds.remove(l);
          }
        });
        // An empty type set means every sub-task type, so no issue needs to be resolved.
        if (params.typeIds.isEmpty()) {
          for (LongIterator it : subTaskIds) {
            builder.nextRow(CoreIdentities.issue(it.value()));
          }
        } else {
          for (LongIterator it : subTaskIds) {
            ItemIdentity itemId = CoreIdentities.issue(it.value());
            Object subTask = myItemResolver.resolveUnchecked(itemId);
            // A sub-task is kept only if it resolves to an Issue whose type id is selected.
            // Example: typeIds {"5"} keeps a type-5 sub-task and skips a type-7 one.
            if (subTask instanceof Issue && params.typeIds.contains(((Issue) subTask).getIssueTypeId()))
              builder.nextRow(itemId);
          }
        }
      }
    };
  }

  /**
   * Null parameters and an empty type set both mean "all sub-task types".
   */
  private static boolean isAllTypes(Parameters p) {
    return p == null || p.typeIds.isEmpty();
  }

  /**
   * The sub-task types defined in Jira; buildParametersFromForm checks submitted ids against their
   * ids.
   */
  public Collection<IssueType> getSubtaskTypes() {
    return myConstantsManager.getSubTaskIssueTypeObjects();
  }

  public boolean isSubtaskSystemEnabled() {
    return mySubTaskManager.isSubTasksEnabled();
  }

  /**
   * The generator is available only while Jira's sub-task system is enabled.
   */
  public boolean isAvailable() {
    return isSubtaskSystemEnabled();
  }

  /**
   * Each form method calls this first, so a disabled sub-task system fails with a localized
   * message before the form is touched.
   */
  private void checkSubtaskSystemEnabled() throws GeneratorUnavailableException {
    if (!isSubtaskSystemEnabled())
      throw new GeneratorUnavailableException("subtasks are disabled",
        StructureUtil.getTextInCurrentUserLocale("s.gen.ext.subtasks.error.subtasks-disabled"));
  }

  /**
   * A new form starts with nothing selected and "all types" switched on.
   */
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    checkSubtaskSystemEnabled();
    form.put("typeIds", Collections.emptySet());
    form.put("allTypes", true);
  }

  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    checkSubtaskSystemEnabled();
    Parameters params = getParameters(parameters);
    form.put("typeIds", params.typeIds);
    // "allTypes" is derived from the stored ids: an empty set shows as all types.
    form.put("allTypes", isAllTypes(params));
  }

  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    Parameters params = getParameters(parameters);
    boolean isAllTypes = isAllTypes(params);
    // Type names are left null when all types apply; otherwise they are the comma-joined names of
    // the selected types.
    summaryParameters.put("typeNames", isAllTypes ? null : getSubTaskTypeNames(params.typeIds));
    summaryParameters.put("allTypes", isAllTypes);
  }

  /**
   * Ids with no matching sub-task type are logged and skipped. The separator is set only after the
   * first name, so types A and B give "A, B", and an input where none resolve gives an empty
   * string.
   */
  private String getSubTaskTypeNames(Set<String> typeIds) {
    StringBuilder res = new StringBuilder();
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
    List<String> ids = StructureUtil.getMultiParameter(parameters, "typeIds");
    return new Parameters(ids);
  }

  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    checkSubtaskSystemEnabled();
    // A checked "allTypes" wins over any ids also present in the form, and the ids are stored as
    // null.
    if (StructureUtil.getSingleParameterBoolean(form, "allTypes"))
      return mapOf("typeIds", null);

    // Ids of every sub-task type Jira currently defines, used as the allowed set.
    HashSet<String> types = JiraFunc.ISSUETYPE_ID.hashSet(getSubtaskTypes());
    Parameters parameters = new Parameters(StructureUtil.getMultiParameter(form, "typeIds"));
    // parameters.typeIds is immutable, unknown types are dropped from a copy
    Set<String> typeIds = new LinkedHashSet<>(parameters.typeIds);
    for (Iterator<String> ii = typeIds.iterator(); ii.hasNext();) {
      String typeId = ii.next();
      if (!types.contains(typeId)) {
        errors.addError("typeIds", StructureUtil.getTextInCurrentUserLocale("s.gen.ext.subtasks.error.no-type", typeId));
        // Each unknown id adds its own error and is removed, so the result holds only valid ids in
        // their submitted order.
        ii.remove();
      }
    }
    // This also fires when "allTypes" is unchecked and the form carried no ids at all.
    if (typeIds.isEmpty())
      errors.addError("typeIds", StructureUtil.getTextInCurrentUserLocale("s.gen.ext.subtasks.error.no-type-selected"));

    return mapOf("typeIds", ImmutableSet.copyOf(typeIds));
  }

  @Nullable
  public UpdateHandlingGenerator.Extender.ExtenderUpdateHandler createUpdateHandler(@NotNull final Map<String, Object> parameters) {
    Parameters params = getParameters(parameters);
    return new SubTaskUpdateHandler(params);
  }

  /**
   * Returns the first failing reason as a localized message, or null when the move may go ahead.
   * The checks run in this order: move permission on the sub-task, same project, not its own
   * parent, and an editable new parent.
   */
  private String checkMoveSubTaskPermissions(Issue subTask, Issue newParent) {
    if (!myHelper.getPermissionManager().hasPermission(ProjectPermissions.MOVE_ISSUES, subTask, StructureAuth.getUser()))
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.no-move-perm");
    if (!subTask.getProjectId().equals(newParent.getProjectId()))
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.different-project");
    if (newParent.getId().equals(subTask.getId()))
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.parent-itself");
    if (!newParent.isEditable())
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.parent-not-editable");
    return null;
  }

  /**
   * Callers pass the parent, so reordering depends on edit permission on the parent issue.
   */
  private boolean isReorderingAllowed(Issue issue) {
    return myHelper.getPermissionManager().hasPermission(ProjectPermissions.EDIT_ISSUES, issue, StructureAuth.getUser());
  }

  /**
   * Finds the sub-task's current index and its target index in one pass over the parent's links,
   * then asks Jira to move it. Example: for links [A,B,C,D], moving D after A sees A at index 0
   * while D is not yet found, so the target is 1 and the call is moveSubTask(3, 1), giving
   * [A,D,B,C]. Moving A after C finds A first, so C's index 2 is the target, giving [B,C,A,D].
   */
  private void reorderSubTask(Issue parent, @NotNull Issue subTask, @Nullable Issue moveAfter) throws StructureException {
    List<IssueLink> subTaskIssueLinks = mySubTaskManager.getSubTaskIssueLinks(parent.getId());
    // current index of the sub-task and its target index among the parent's sub-tasks
    Long currentSequence = null;
    // With no moveAfter the target is the first position, and because sequence is already set, the
    // moveAfter lookup below is never evaluated.
    Long sequence = moveAfter == null ? 0L : null;
    long idx = 0;
    for (IssueLink issueLink : subTaskIssueLinks) {
      if (currentSequence == null && issueLink.getDestinationId().equals(subTask.getId())) {
        currentSequence = idx;
      }
      if (sequence == null && issueLink.getDestinationId().equals(moveAfter.getId())) {
        // Before the sub-task has been seen, its removal shifts later entries down, hence the
        // extra 1.
        sequence = idx + (currentSequence == null ? 1 : 0);
      }
      idx++;
    }
    // Either the sub-task or the row to follow is not among the parent's sub-tasks.
    if (currentSequence == null || sequence == null) {
      ItemIdentity itemId = subTask.getId() == null ? null : CoreIdentities.issue(subTask.getId());
      throw StructureError.INTERNAL_ERROR.forItem(itemId).withMessage("sub-task isn't reordered");
    }
    // No Jira call is made when the position would not change. Example: moving B after A in [A,B]
    // gives current 1 and target 1.
    if (!currentSequence.equals(sequence))
      mySubTaskManager.moveSubTask(parent, currentSequence, sequence);
  }

  /**
   * Reports each given issue as updated through the event bridge.
   */
  private void reportChanges(long... issueIds) {
    myIssueEventBridge.reportChanges(new LongArray(issueIds), JiraChangeType.ISSUE_UPDATED);
  }

  private class SubTaskUpdateHandler implements UpdateHandlingGenerator.Extender.ExtenderUpdateHandler {
    private final Parameters myParameters;

    public SubTaskUpdateHandler(Parameters parameters) {
      myParameters = parameters;
    }

    /**
     * Asks for no parent, or a non-issue row, end in a yield. An issue that cannot be loaded
     * blocks. Otherwise the effect is paired with an inverse that puts the sub-task back under its
     * old parent after its old preceding row.
     */
    public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
    {
      if (to == null) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.no-parent"));
        return;
      }
      if (!CoreIdentities.isIssue(extension.getItemId()) || !CoreIdentities.isIssue(to.getUnder().getItemId())) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.not-an-issue"));
        return;
      }
      Issue subTask = extension.getItem(Issue.class);
      Issue newParent = to.getUnder().getItem(Issue.class);
      if (subTask == null || newParent == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
        return;
      }
      // A missing preceding issue becomes 0, meaning the first position.
      Issue newAfter = to.getAfter().getItem(Issue.class);
      Issue oldParent = subTask.getParentObject();
      Issue oldAfter = from == null ? null : from.getAfter().getItem(Issue.class);
      // The inverse is null when the issue has no parent.
      MoveEffect effect = new MoveEffect(StructureUtil.nnl(subTask.getId()), subTask, newParent.getId(), newAfter == null ? 0 : newAfter.getId(), myParameters);
      MoveEffect inverse = oldParent == null ? null : new MoveEffect(StructureUtil.nnl(subTask.getId()), subTask, oldParent.getId(), oldAfter == null ? 0 : oldAfter.getId(), myParameters);
      context.effect(effect, inverse);
    }

    public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
    {
      // The inverse reorder puts the sub-task back after the row it followed before.
      context.effect(
        new ReorderEffect(extension.getItemId().getLongId(), to.getAfter().getItemId().getLongId()),
        new ReorderEffect(extension.getItemId().getLongId(), from.getAfter().getItemId().getLongId()));
    }

    @NotNull
    public String getAddOptionDescription() {
      // Adding a sub-task row is offered with the same wording as a move.
      return getMoveOptionDescription();
    }

    @NotNull
    public String getMoveOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.option.move");
    }

    @NotNull
    public String getReorderOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.option.reorder");
    }
  }

  /**
   * Holds only ids so the issues can be resolved fresh when the effect is applied.
   */
  private class MoveEffect implements UpdateEffect {
    private final long mySubTaskId;
    private final Issue mySubTask;
    private final long myParentId;
    private final long myAfterId;
    private final Parameters myParameters;

    public MoveEffect(long subTaskId, Issue subTask, long parentId, long afterId, Parameters parameters) {
      // A sub-task id of 0 is allowed, but the parent must be a real issue.
      assert subTaskId >= 0 : subTaskId;
      assert parentId > 0 : parentId;
      mySubTaskId = subTaskId;
      // The issue object is kept only when the id is 0; a positive id is resolved again in apply.
      mySubTask = mySubTaskId > 0 ? null : subTask;
      myParentId = parentId;
      myAfterId = afterId;
      myParameters = parameters;
    }

    /**
     * Checks run in a fixed order before anything changes: both issues must exist, the target must
     * not itself be a sub-task, the moved issue must be a sub-task, a parent change needs move
     * permission, and the type filter must allow it.
     */
    public void apply(StructureGenerator.EffectContext context) {
      Issue subTask;
      if (mySubTaskId > 0) {
        subTask = myItemResolver.resolveItem(CoreIdentities.issue(mySubTaskId), Issue.class);
      } else
        subTask = mySubTask;
      Issue parent = myItemResolver.resolveItem(CoreIdentities.issue(myParentId), Issue.class);
      if (subTask == null || parent == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
        return;
      }
      if (parent.isSubTask()) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.parent-sub-task"));
        return;
      }
      // The old parent id is captured now so it can be reported after the change.
      final Long parentId = subTask.getParentId();
      if (!subTask.isSubTask() || parentId == null) {
        context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.not-a-sub-task"));
        return;
      }
      // Permission checks apply only when the parent changes; reordering under the same parent
      // skips them.
      if (!parent.getId().equals(subTask.getParentId())) {
        String check = checkMoveSubTaskPermissions(subTask, parent);
        if (check != null) {
          context.block(check);
          return;
        }
      }
      // The type filter applies to every move, including reorders under the same parent.
      if (!isAllTypes(myParameters) && !myParameters.typeIds.contains(subTask.getIssueTypeId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.unsupported-type"));
        return;
      }
      final boolean changeParent = !parent.getId().equals(subTask.getParentId());
      // Without edit permission on the parent the sub-task can still change parent, but its
      // position is left as Jira sets it.
      final boolean reorder = isReorderingAllowed(parent);
      final Issue after = myAfterId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myAfterId), Issue.class) : null;

      // The explanation stays null when there is neither a parent change nor a reorder.
      String explanation = null;
      if (changeParent) {
        explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.effect.move", subTask.getKey(), parent.getKey());
      } else if (reorder) {
        explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.effect.reorder", subTask.getKey());
      }
      context.effect(explanation, new StructureRunnable() {
        @Override
        public void run() throws StructureException
        {
          try {
            if (changeParent) {
              // changeParent prepares the update and doUpdate applies it for the current user.
              IssueUpdateBean iub = mySubTaskManager.changeParent(subTask, parent, UserCompat.from(StructureAuth.getUser()));
              myIssueUpdater.doUpdate(iub, true);
            }
            if (reorder) {
              // Permission is checked again when the runnable runs. A preceding issue that is not
              // a sub-task skips the reorder without any error.
              if (isReorderingAllowed(parent) && (after == null || after.isSubTask()))
                reorderSubTask(parent, subTask, after);
            }
          } catch (RemoveException | CreateException e) {
            ItemIdentity itemId = subTask.getId() == null ? null : CoreIdentities.issue(subTask.getId());
            // Jira remove or create failures become an internal error tied to the sub-task.
            throw StructureError.INTERNAL_ERROR.forItem(itemId).causedBy(e).withoutMessage();
          } finally {
            // Reported even on failure, so the sub-task, its old parent and its new parent
            // (possibly the same issue) are all refreshed.
            reportChanges(subTask.getId(), parentId, parent.getId());
          }
        }
      });
    }
  }

  /**
   * Reorders a sub-task among its current parent's sub-tasks without changing the parent.
   */
  private class ReorderEffect implements UpdateEffect {
    private final long myIssueId;
    private final long myAfterId;

    public ReorderEffect(long issueId, long afterId) {
      // An afterId of 0 means "move to the first position".
      assert issueId > 0 : issueId;
      myIssueId = issueId;
      myAfterId = afterId;
    }

    public void apply(StructureGenerator.EffectContext context) {
      final Issue issue = myItemResolver.resolveItem(CoreIdentities.issue(myIssueId), Issue.class);
      if (issue == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
        return;
      }
      final Issue parent = issue.getParentObject();
      if (!issue.isSubTask() || parent == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.not-a-sub-task"));
        return;
      }
      final Issue after = myAfterId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myAfterId), Issue.class) : null;
      // A positive afterId that no longer resolves blocks the effect instead of moving the
      // sub-task to the front.
      if (myAfterId > 0 && after == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
        return;
      }
      if (after != null) {
        if (!after.isSubTask()) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.not-a-sub-task"));
          return;
        }
        // The preceding issue must be a sibling under the same parent, because reorderSubTask
        // looks for it only in that parent's links.
        if (!Util.equals(parent.getId(), after.getParentId())) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.different-parent"));
          return;
        }
      }
      if (!isReorderingAllowed(parent)) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.block.no-edit-perm"));
        return;
      }
      context.effect(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.subtasks.effect.reorder", issue.getKey()), new StructureRunnable() {
        @Override
        public void run() throws StructureException
        {
          try {
            reorderSubTask(parent, issue, after);
          } finally {
            // The sub-task and its parent are reported even if the reorder throws.
            reportChanges(issue.getId(), parent.getId());
          }
        }
      });
    }
  }

  /**
   * An immutable type-id filter. An empty set means all sub-task types.
   */
  public static final class Parameters {
    @NotNull
    public final Set<String> typeIds;

    public Parameters(@NotNull Collection<String> typeIds) {
      // Guava's copyOf collapses duplicate ids, keeps first-seen order and rejects null elements.
      this.typeIds = ImmutableSet.copyOf(typeIds);
    }
  }
}
