/*
 * Places the issues linked to an epic under that epic's row when a structure is generated, using
 * the epic link type and epic issue type from the GreenHopper integration. getExtenderFunction
 * collects root issues that match the epic-type query. It records every issue it outputs in a set
 * shared with an item change filter, which decides whether a changed issue affects this structure.
 * createUpdateHandler turns a move of an extension row into ChangeEpicEffect pairs and blocks
 * reordering. Both return null when the link type or issue type cannot be resolved.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilder;
import com.almworks.jira.structure.api2g.generator.ItemChangeFilter;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.almworks.jira.structure.services.generator.AbstractTransformingForestSource;
import com.almworks.jira.structure.services.gh.EpicServiceWrapper;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.util.GeneratorUtil;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileEpicExtender extends AbstractGenerator.Extender {
  private static final Logger logger = LoggerFactory.getLogger(AgileEpicExtender.class);

  private final GreenHopperIntegration myIntegration;
  private final IssueLinkManager myLinkManager;
  private final StructurePluginHelper myHelper;
  private final ItemResolver myItemResolver;
  private final ForestPermissionsCache myPermissionsCache;

  /**
   * Memoized concurrently per issue type id, so the JQL query for issues of that type is built
   * once and reused by generation and by the change filter.
   */
  private final La<String, Query> myEpicTypeQueryCache = new La<String, Query>() {
    @Override
    public Query la(String argument) {
      return JqlQueryBuilder.newClauseBuilder().issueType(argument).buildQuery();
    }
  }.memoizeConcurrent();

  public AgileEpicExtender(GreenHopperIntegration integration, IssueLinkManager linkManager,
    StructurePluginHelper helper, ItemResolver itemResolver, ForestPermissionsCache permissionsCache)
  {
    myIntegration = integration;
    myLinkManager = linkManager;
    myHelper = helper;
    myItemResolver = itemResolver;
    myPermissionsCache = permissionsCache;
  }

  @Override
  public boolean isAvailable() {
    // Without an epic link type no epic can have linked issues, so the extender is not offered.
    return myIntegration.getEpicLinkType() != null;
  }

  @Nullable
  @Override
  public StructureGenerator.Extender.ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context)
  {
    // Both ids are resolved on every call, so a missing link type or issue type logs a warning and
    // disables the extension for this generation instead of failing.
    Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myIntegration.getEpicLinkType());
    if (epicLinkTypeId == null) {
      logger.warn("Epic link type is not found");
      return null;
    }
    String epicIssueTypeId = JiraFunc.ISSUETYPE_ID.la(myIntegration.getEpicIssueType());
    if (epicIssueTypeId == null) {
      logger.warn("Epic issue type is not found");
      return null;
    }
    // Ids of context roots that match the epic-type query; only rows with these ids get children
    // in extend.
    final LongSet epicsSeen = GeneratorImplUtil
      .collectMatchingIssueRoots(context, myEpicTypeQueryCache.la(epicIssueTypeId), myHelper);
    final LongOpenHashSet issuesSeen = new LongOpenHashSet(); // issue IDs output somewhere in the structure (either as epics themselves or as tasks under epics matching parameters)
    // Reports a change when a changed issue was already output, or when a changed issue links to
    // an output epic; issues not yet seen fall through to the costlier link lookup.
    context.addItemChangeFilter(new ItemChangeFilter() {
      @Override
      public boolean accept(@NotNull Iterable<ItemIdentity> itemIds,
        @NotNull StructureGenerator.ItemChangeFilterContext context)
      {
        boolean otherIssues = false;
        for (ItemIdentity itemId : itemIds) {
          if (CoreIdentities.isIssue(itemId)) {
            if (issuesSeen.contains(itemId.getLongId())) {
              return true;
            }
            otherIssues = true;
          }
        }
        if (otherIssues) {
          // The epic ids are stored in the update context under "epicIds", so the link lookup runs
          // once per context even when the filter is called again with it.
          final AbstractTransformingForestSource.UpdateCheckContext updateContext = (AbstractTransformingForestSource.UpdateCheckContext) context;
          LongList epicIds = (LongList) updateContext.getObject("epicIds");
          if (epicIds == null) {
            // Only issue ids are gathered; other item kinds in the batch are skipped.
            LongArray issues = new LongArray();
            for (ItemIdentity itemId : itemIds) {
              if (CoreIdentities.isIssue(itemId)) issues.add(itemId.getLongId());
            }
            // Finds issues linked to the changed ones through the epic link type and keeps those
            // matching the epic-type query.
            epicIds = GeneratorUtil.collectMatchingLinkedIssues(issues, epicLinkTypeId, true, myEpicTypeQueryCache.la(epicIssueTypeId), false, myLinkManager, myPermissionsCache, myHelper);
            updateContext.putObject("epicIds", epicIds);
          }
          if (issuesSeen.containsAny(epicIds)) {
            return true;
          }
        }
        return false;
      }
    });
    return new StructureGenerator.Extender.ExtenderFunction() {
      @Override
      public boolean isApplicableTo(StructureRow row) {
        // Only visible issue rows are extended; all other rows get no children.
        return RowUtil.isVisibleIssue(row);
      }

      @Override
      public void extend(@NotNull StructureRow row, @NotNull ItemForestBuilder builder) {
        long issueId = row.getItemId().getLongId();
        // Every visited issue is recorded, epic or not, so a later change to it makes the filter
        // report a change.
        issuesSeen.add(issueId);
        if (epicsSeen.contains(issueId)) {
          // Issues linked to the epic through the epic link type, with no type filter; each is
          // recorded as seen and added as a child row in the order returned.
          LongList taskIds = GeneratorUtil.collectMatchingLinkedIssues(issueId, epicLinkTypeId, false, null,
            true, myLinkManager, myPermissionsCache, myHelper);
          for (LongIterator it : taskIds) {
            issuesSeen.add(it.value());
            builder.nextRow(CoreIdentities.issue(it.value()));
          }
        }
      }
    };
  }

  @Nullable
  @Override
  public UpdateHandlingGenerator.Extender.ExtenderUpdateHandler createUpdateHandler(@NotNull Map<String, Object> parameters) {
    // Same resolution as in generation, and the epic service wrapper must also be resolved; any
    // failure silently leaves moves unhandled by returning null.
    final Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myIntegration.getEpicLinkType());
    if (epicLinkTypeId == null) return null;
    final String epicIssueTypeId = JiraFunc.ISSUETYPE_ID.la(myIntegration.getEpicIssueType());
    if (epicIssueTypeId == null) return null;
    final EpicServiceWrapper wrapper = myIntegration.getEpicServiceWrapper();
    if (!wrapper.isResolved()) return null;
    return new UpdateHandlingGenerator.Extender.ExtenderUpdateHandler() {
      @Override
      public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from,
        @Nullable StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
      {
        // A non-issue row, or a target whose parent is not an issue, is yielded with a message
        // rather than blocked; a null target passes this check.
        if (!CoreIdentities.isIssue(extension.getItemId()) || to != null && !CoreIdentities.isIssue(to.getUnder().getItemId())) {
          context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.not-an-issue"));
          return;
        }
        // The row must resolve to an Issue object, otherwise the move is blocked.
        Issue task = (Issue) extension.getItem(Issue.class);
        if (task == null) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
          return;
        }
        Issue epicTo = to == null ? null : (Issue) to.getUnder().getItem(Issue.class);
        // A null id marks an issue not yet created: the effect carries the Issue object with task
        // id 0, and no reverse effect is given.
        if (task.getId() == null) { // new issue
          context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, 0, task,
            epicTo == null ? 0 : epicTo.getId()), null);
          return;
        }
        // The current epic is read live so that the reverse effect can restore it; when the old
        // and new epic ids are equal, nulls included, no effect is recorded, e.g. moving a task
        // from epic 10 to another place under epic 10.
        Issue epicFrom = myIntegration.getEpic(task.getId(), epicLinkTypeId, epicIssueTypeId);
        if (!Util.equals(JiraFunc.ISSUE_ID.la(epicFrom), JiraFunc.ISSUE_ID.la(epicTo))) {
          // The first effect sets the new epic and the second restores the old one, with 0
          // standing for no epic on either side.
          context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, task.getId(), null,
            epicTo == null ? 0 : epicTo.getId()),
            new ChangeEpicEffect(myIntegration, myItemResolver, task.getId(), null,
              epicFrom == null ? 0 : epicFrom.getId()));
        }
      }

      @Override
      public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from,
        @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
      {
        // Children under an epic have no stored order to change, so every reorder is blocked.
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.reorder"));
      }

      @NotNull
      @Override
      public String getAddOptionDescription() {
        // The option descriptions are localized for the current user, like the block messages
        // above.
        return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.option.add");
      }

      @NotNull
      @Override
      public String getMoveOptionDescription() {
        return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.option.move");
      }

      @NotNull
      @Override
      public String getReorderOptionDescription() {
        return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.option.reorder");
      }
    };
  }
}
