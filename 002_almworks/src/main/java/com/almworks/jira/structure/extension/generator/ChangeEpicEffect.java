/*
 * Builds a single action effect that puts a task issue into an epic, or takes it out of its epic
 * when the epic id is not positive. apply runs a chain of checks, and the first one that fails
 * yields or blocks with a localized message and returns. The checks cover the epic service, the
 * epic link type, the epic issue type, the task, the target epic and permissions. Only when every
 * check passes, and no task issue was given up front, is a deferred change registered with the
 * context, explained as an add, remove or move.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.agile.EpicServiceWrapper;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.issue.Issue;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Moves a task into another epic, or out of its epic when the epic id is not positive (the 2.x
 * {@code services.generator.impl.ChangeEpicEffect} on the current generator API).
 */
public class ChangeEpicEffect implements ActionEffect {
  private final GreenHopperIntegration myIntegration;
  private final ItemResolver myItemResolver;
  private final long myTaskId;
  /**
   * Optional preloaded task; when non-null it replaces the lookup by myTaskId and turns apply into
   * a check-only pass.
   */
  private final Issue myTask;
  /**
   * Target epic id; zero or negative means "remove from epic", so no target issue is looked up.
   */
  private final long myEpicId;

  public ChangeEpicEffect(GreenHopperIntegration integration, ItemResolver itemResolver, long taskId, Issue task, long epicId) {
    myIntegration = integration;
    myItemResolver = itemResolver;
    myTaskId = taskId;
    myTask = task;
    myEpicId = epicId;
  }

  @Override
  public void apply(@NotNull StructureGenerator.EffectContext context) {
    // Must be checked first, because the deferred change at the end calls setEpic on this same
    // wrapper.
    EpicServiceWrapper wrapper = myIntegration.getEpicServiceWrapper();
    if (!wrapper.isAvailable()) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.no-epic-service"));
      return;
    }
    Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myIntegration.getEpicLinkType());
    if (epicLinkTypeId == null) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.no-epic-link-type"));
      return;
    }
    final String epicIssueTypeId = JiraFunc.ISSUETYPE_ID.la(myIntegration.getEpicIssueType());
    if (epicIssueTypeId == null) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.no-epic-issue-type"));
      return;
    }
    // Example: with myTask null and myTaskId 10, the task is resolved as the issue with id 10; an
    // unresolvable id blocks rather than yields.
    final Issue task = myTask != null ? myTask : myItemResolver.resolveItem(CoreIdentities.issue(myTaskId), Issue.class);
    if (task == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    if (task.isSubTask()) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.sub-task"));
      return;
    }
    // A task may not itself be an epic, which is judged by comparing its issue type id with the
    // configured epic type id.
    if (epicIssueTypeId.equals(task.getIssueTypeId())) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.epic"));
      return;
    }
    // Example: myEpicId 0 leaves epicTo null, meaning removal; myEpicId 42 that does not resolve
    // blocks with the no-issue message.
    final Issue epicTo = myEpicId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myEpicId), Issue.class) : null;
    if (myEpicId > 0 && epicTo == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    if (epicTo != null && !epicIssueTypeId.equals(epicTo.getIssueTypeId())) {
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.not-an-epic"));
      return;
    }
    String permError = myIntegration.checkChangeEpicPermissions(task);
    if (permError != null) {
      context.block(permError);
      return;
    }
    // With a preloaded task, all checks above still ran, but EmptyEffect is applied in place of a
    // real epic change.
    if (myTask != null) {
      EmptyEffect.INSTANCE.apply(context);
      return;
    }
    // The current epic is looked up only here, after every check, and decides the wording: none
    // means add, no target means remove, otherwise move.
    Issue epicFrom = myIntegration.getEpic(myTaskId, epicLinkTypeId, epicIssueTypeId);
    String explanation;
    if (epicFrom == null)
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.effect.epic.add", task.getKey(), myIntegration.getEpicName(epicTo));
    else if (epicTo == null)
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.effect.epic.remove", task.getKey(), myIntegration.getEpicName(epicFrom));
    else
      explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.effect.epic.move", task.getKey(), myIntegration.getEpicName(epicTo));
    // The lambda captures wrapper, epicTo and task, and the change runs only if the context
    // invokes it; in the remove case epicTo is passed as null.
    context.effect(explanation, () -> wrapper.setEpic(StructureAuth.getUser(), epicTo, Collections.singleton(task)));
  }
}
