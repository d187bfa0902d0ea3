package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.IssueLinksUtil;
import com.almworks.jira.structure.extension.generator.IssueLinksSupport;
import com.almworks.jira.structure.row.RowUtil;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds under each issue the issues linked to it by links of one type (parameter {@code linkTypeId}) in one direction
 * ({@code direction}: outward, inward or any), in the links' order, as the user may see them and within the projects
 * where Structure is enabled (module {@code extender-links}). Moving a linked issue under another issue moves the link:
 * the link to the old parent is removed and one to the new parent is made ({@link IssueLinksSupport#handleAction}).
 */
public class LinksExtender extends AbstractGenerator.Extender {
  private final IssueLinksSupport mySupport;
  private final IssueLinksBulkSource myLinkSource;
  private final ForestAccessCache myAccessCache;
  private final ProjectScopeCache myScopeCache;

  public LinksExtender(IssueLinksSupport support, IssueLinksBulkSource linkSource, ForestAccessCache accessCache,
    ProjectScopeCache scopeCache)
  {
    mySupport = support;
    myLinkSource = linkSource;
    myAccessCache = accessCache;
    myScopeCache = scopeCache;
  }

  @Override
  public boolean isAvailable() {
    // The extender is offered only while issue linking is enabled.
    return mySupport.isLinkSystemEnabled();
  }

  @Nullable
  @Override
  public ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    // a link type that does not exist (or is hidden) extends nothing
    IssueLinkType linkType = mySupport.getIssueLinkTypeOrNull(parameters);
    // Linking is checked again here, because it may have been switched off since isAvailable was
    // asked.
    if (linkType == null || !mySupport.isLinkSystemEnabled())
      return null;
    long linkTypeId = linkType.getId();
    LinkDirection direction = IssueLinksSupport.getDirection(parameters);
    // This function is for the change filter. A child's parents are the issues linked to it in the
    // inverse direction. It passes none of the access or scope caches that the extension itself
    // uses.
    Function<LongSizedIterable, LongIterable> getParentIssues = childIds -> IssueLinksUtil
      .collectMatchingLinkedIssues(childIds, linkTypeId, direction.inverse(), true, myLinkSource, null, null, null, null);
    // Passing true marks the extender as link-based, so any changed issue link counts as a change
    // for the generation.
    IssueExtenderChangeFilter filter = IssueExtenderChangeFilter.getOrCreate(context, true, getParentIssues, myScopeCache);
    // Roots are limited to visible issue rows. The bulk preload puts each parent's matching linked
    // issues straight into the tree through cache::add. A parent read alone goes through
    // linkedIssues. The bulk threshold is the one the link source advises.
    return new LevelPreloadingIssueExtenderFunction(roots -> visibleIssueRoots(roots, context), filter, getParentIssues,
      (cache, issueIds) -> IssueLinksUtil.collectMatchingLinkedIssues(issueIds, linkTypeId, direction, true, myLinkSource,
        myAccessCache, myScopeCache, null, cache::add),
      parent -> linkedIssues(parent, linkTypeId, direction), myLinkSource.adviseBulkThreshold(), context);
  }

  @NotNull
  private LongList linkedIssues(long issueId, long linkTypeId, @NotNull LinkDirection direction) {
    LongArray linked = new LongArray();
    // Every matching list passed to the callback is appended. If the callback never runs, the
    // result is empty.
    IssueLinksUtil.collectMatchingLinkedIssues(LongArray.create(issueId), linkTypeId, direction, true, myLinkSource,
      myAccessCache, myScopeCache, null, (issue, matching) -> linked.addAll(matching));
    return linked;
  }

  @NotNull
  private static LongSet visibleIssueRoots(@NotNull LongList roots, @NotNull StructureGenerator.GenerationContext context) {
    LongOpenHashSet result = LongOpenHashSet.createForAdd(roots.size());
    context.previewForest().scanAllRows(roots, row -> {
      if (RowUtil.isVisibleIssue(row)) {
        result.add(row.getItemId().getLongId());
      }
    });
    return result;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    mySupport.addDefaultFormParameters(form);
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form)
    throws GeneratorUnavailableException
  {
    mySupport.addParametersToForm(parameters, form);
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors)
    throws GeneratorUnavailableException
  {
    return mySupport.buildParametersFromForm(form, errors);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    mySupport.addParametersForSummary(parameters, summaryParameters);
  }

  @Nullable
  @Override
  public ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    // Without a link type ID in the parameters, no action handler is given.
    Long linkTypeId = IssueLinksSupport.getLinkTypeId(parameters);
    return linkTypeId == null ? null : new LinksActionHandler(linkTypeId, IssueLinksSupport.getDirection(parameters));
  }

  private class LinksActionHandler implements ActionHandler.ExtenderActionHandler {
    private final long myLinkTypeId;
    private final LinkDirection myDirection;

    LinksActionHandler(long linkTypeId, LinkDirection direction) {
      myLinkTypeId = linkTypeId;
      myDirection = direction;
    }

    /**
     * The linked issue moved from under one issue to under another: unlinked from the first, linked to the second
     * (either may be missing: a row moved to the top level is only unlinked, a row added under an issue only linked).
     */
    @Override
    public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context)
    {
      try {
        long issueId = mySupport.getLinkableIssueId(extension);
        // 0 stands for no issue on that side: a row coming from, or going to, a place not under an
        // issue.
        long fromId = from == null ? 0 : mySupport.getLinkableIssueId(from.getUnder());
        long toId = to == null ? 0 : mySupport.getLinkableIssueId(to.getUnder());
        // The same parent on both sides, including 0 on both, means only the order changed. Links
        // do not keep that order, so the action yields.
        if (fromId == toId) {
          context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.links.yield.reorder"));
        } else {
          mySupport.handleAction(issueId, fromId, toId, false, myLinkTypeId, myDirection, context);
        }
      } catch (IssueLinksSupport.YieldOrBlockException e) {
        // The exception carries whether the action yields or blocks, and with what message.
        e.yieldOrBlock(context);
      }
    }

    @Override
    public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from, @NotNull StructurePosition to,
      @NotNull StructureGenerator.HandlingContext context)
    {
      // the links' order is not changed from the structure
      context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.links.yield.reorder"));
    }

    @NotNull
    @Override
    public String getAddOptionDescription() {
      // Adding a row under an issue makes a link just as a move does, so both share one
      // description.
      return getMoveOptionDescription();
    }

    @NotNull
    @Override
    public String getMoveOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.links.option.move");
    }

    @NotNull
    @Override
    public String getReorderOptionDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.links.option.reorder");
    }
  }
}
