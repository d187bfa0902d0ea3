/*
 * Builds the child rows under epic issues from the agile epic link type, and turns user moves of
 * those rows into changes of an issue's epic. getExtenderFunction looks up the epic link type and
 * the epic issue type through the integration. It then hands a level-preloading extender function
 * four link walks: checking roots against an issue-type query, finding parents inward for change
 * filtering, collecting children outward in bulk into a cache, and collecting children of one
 * parent at a time. createActionHandler resolves the same two types and the epic service, and
 * returns null if any of them is missing.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.IssueLinksUtil;
import com.almworks.jira.structure.extension.generator.ChangeEpicEffect;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.EpicServiceWrapper;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;

import java.util.Map;
import java.util.function.Function;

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
  private final ForestAccessCache myPermissionsCache;
  private final ProjectScopeCache myScopeCache;
  private final IssueLinksBulkSource myLinkSource;
  /**
   * Memoized, so the JQL clause for a given epic issue type id is built on the first call and
   * reused by later root checks.
   */
  private final La<String, Query> myEpicTypeQueryCache = new La<String, Query>() {
    @Override
    public Query la(String argument) {
      return JqlQueryBuilder.newClauseBuilder().issueType(argument).buildQuery();
    }
  }.memoize();

  public AgileEpicExtender(final GreenHopperIntegration integration, IssueLinkManager linkManager,
      StructurePluginHelper helper, ItemResolver itemResolver, ForestAccessCache permissionsCache,
      ProjectScopeCache scopeCache, IssueLinksBulkSource linkSource)
  {
    myIntegration = integration;
    myLinkManager = linkManager;
    myHelper = helper;
    myItemResolver = itemResolver;
    myPermissionsCache = permissionsCache;
    myScopeCache = scopeCache;
    myLinkSource = linkSource;
  }

  @Override
  public boolean isAvailable() {
    // Availability checks only the epic link type; the other methods still return null if its id
    // or the epic issue type cannot be resolved.
    return myIntegration.getEpicLinkType() != null;
  }

  @Nullable
  @Override
  public StructureGenerator.Extender.ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    // If either id is missing, the method logs a warning and returns null, so this extender adds
    // no rows for the generation.
    final Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myIntegration.getEpicLinkType());
    if (epicLinkTypeId == null) {
      logger.warn("Epic link type is not found");
      return null;
    }
    final String epicIssueTypeId = JiraFunc.ISSUETYPE_ID.la(myIntegration.getEpicIssueType());
    if (epicIssueTypeId == null) {
      logger.warn("Epic issue type is not found");
      return null;
    }

    // Inward epic links lead from a child to its epic. The null arguments mean this walk does no
    // permission or scope filtering, unlike the outward walks below. The change filter and the
    // extender function share it.
    Function<LongSizedIterable, LongIterable> getParentIssues = childIds -> IssueLinksUtil
        .collectMatchingLinkedIssues(childIds, epicLinkTypeId, LinkDirection.INWARD, false, myLinkSource,
            null, null, null, null);

    // The change filter comes from the generation context together with the parent lookup above
    // and the project scope cache.
    final IssueExtenderChangeFilter filter = IssueExtenderChangeFilter.getOrCreate(context,
        true, getParentIssues, myScopeCache);
    // Roots are checked against the epic issue-type query. Outward epic links give an epic's
    // children, filtered by the permissions and scope caches. The bulk form adds each id to the
    // preload cache, and the per-parent form uses the link manager directly. The link source's
    // advised threshold is passed along as the bulk threshold.
    return new LevelPreloadingIssueExtenderFunction(
        (roots) -> GeneratorUtil.validateMatchingIssueRoots(roots, context, myEpicTypeQueryCache.la(epicIssueTypeId), myHelper),
        filter,
        getParentIssues,
        (cache, issueIds) -> IssueLinksUtil
            .collectMatchingLinkedIssues(issueIds, epicLinkTypeId, LinkDirection.OUTWARD, false, myLinkSource,
              myPermissionsCache, myScopeCache, null, cache::add),
        (parentId) -> IssueLinksUtil
            .collectMatchingLinkedIssues(parentId, epicLinkTypeId, LinkDirection.OUTWARD, null, true,
              myLinkManager, myPermissionsCache, myScopeCache, myHelper),
        myLinkSource.adviseBulkThreshold(),
        context);
  }

  @Nullable
  @Override
  public ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    final Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myIntegration.getEpicLinkType());
    if (epicLinkTypeId == null) return null;
    final String epicIssueTypeId = JiraFunc.ISSUETYPE_ID.la(myIntegration.getEpicIssueType());
    if (epicIssueTypeId == null) return null;
    final EpicServiceWrapper wrapper = myIntegration.getEpicServiceWrapper();
    // Without an available epic service there is no handler, so moves under epics are not handled
    // here.
    if (!wrapper.isAvailable()) return null;
    return new ActionHandler.ExtenderActionHandler() {
      @Override
      public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
        // Acts only when an issue row moves to the top level (to is null) or under another issue
        // row. Any other move yields, with a message, instead of blocking.
        if (CoreIdentities.isIssue(extension.getItemId()) && (to == null || CoreIdentities.isIssue(to.getUnder().getItemId()))) {
          Issue task = extension.getItem(Issue.class);
          if (task == null) {
            context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
            return;
          }
          Issue epicTo = (to == null ? null : to.getUnder().getItem(Issue.class));

          // An issue without an id has not been created yet. It is passed as an object with task
          // id 0, the target epic id is 0 when it goes to the top level, and there is no undo
          // effect.
          if (task.getId() == null) {
            // adding an issue that is not yet physically created
            context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, 0, task, epicTo == null ? 0 : epicTo.getId()), null);
            return;
          }

          // The issue's current epic is looked up by the epic link and issue types. Equal ids for
          // the current and target epic mean no effect is recorded.
          Issue epicFrom = myIntegration.getEpic(task.getId(), epicLinkTypeId, epicIssueTypeId);
          if (Util.equals(JiraFunc.ISSUE_ID.la(epicFrom), JiraFunc.ISSUE_ID.la(epicTo))) {
            // same epic - no action
          } else {
            // The first effect sets the new epic and the second restores the old one, with 0
            // standing for no epic. For example, moving a task from under epic A to the top level
            // gives the effects (0, A).
            context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, task.getId(), null, epicTo == null ? 0 : epicTo.getId()),
              new ChangeEpicEffect(myIntegration, myItemResolver, task.getId(), null, epicFrom == null ? 0 : epicFrom.getId()));
          }
        } else {
          context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.not-an-issue"));
        }
      }

      @Override
      public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
        // Reordering is always blocked, whatever the from and to positions are.
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.agile.block.reorder"));
      }

      @NotNull
      @Override
      public String getAddOptionDescription() {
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
