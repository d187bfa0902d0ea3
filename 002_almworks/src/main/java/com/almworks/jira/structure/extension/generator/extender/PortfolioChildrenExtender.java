/*
 * Extends generated issue rows with their portfolio children and turns drag-and-drop moves of
 * those child rows into portfolio parent changes. getExtenderFunction builds a change filter and a
 * level-preloading function from the same getParentIssues lookup. The function also gets a batch
 * preload callback, a per-parent children lookup and a batching threshold. Both the batch path and
 * the per-parent path pass children through filterAndSort, so out-of-scope issues are dropped and
 * ids come out in ascending order. createActionHandler handles moves by emitting a parent-change
 * effect together with one that restores the old parent, and it blocks reorders.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.ChangePortfolioParentEffect;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.atlassian.jira.issue.Issue;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PortfolioChildrenExtender extends AbstractGenerator.Extender {
  private final PortfolioIntegration myPortfolio;
  private final GreenHopperIntegration myJiraAgile;
  private final ItemResolver myItemResolver;
  private final ProjectScopeCache myScopeCache;
  /**
   * Read once per extender instance from a dark feature, falling back to 5 when it is unset.
   */
  private final int myLuceneBatchingThreshold = DarkFeatures.getInteger(
    "structure.feature.portfolioChildrenExtender.luceneBatchingThreshold", 5);

  public PortfolioChildrenExtender(PortfolioIntegration portfolio, GreenHopperIntegration jiraAgile,
      ItemResolver itemResolver, ProjectScopeCache scopeCache)
  {
    myPortfolio = portfolio;
    myJiraAgile = jiraAgile;
    myItemResolver = itemResolver;
    myScopeCache = scopeCache;
  }

  @Override
  public boolean isAvailable() {
    return myPortfolio.isPortfolioAvailable();
  }

  @Nullable
  @Override
  public StructureGenerator.Extender.ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context)
  {
    // Without portfolio support no function is returned, so rows are left unextended.
    if (!isAvailable()) return null;
    // The filter and the function share getParentIssues, so both resolve a child to the same
    // parent.
    IssueExtenderChangeFilter filter = IssueExtenderChangeFilter.getOrCreate(context, false, this::getParentIssues,
      myScopeCache);
    return new LevelPreloadingIssueExtenderFunction(null, filter, this::getParentIssues, this::preload,
      parentId -> filterAndSort(myPortfolio.getChildren(parentId)), myLuceneBatchingThreshold, context);
  }


  /**
   * sortUnique sorts ascending and drops duplicates; for example, [7, 3, 7] becomes [3, 7].
   */
  private LongArray filterAndSort(LongArray children) {
    children = GeneratorUtil.removeOutOfScopeIssues(children, myScopeCache);
    children.sortUnique();
    return children;
  }

  private void preload(@NotNull IntTreeIndex cache, @NotNull LongSizedIterable parentIssueIds) {
    // A null map means nothing is added to the cache for this batch.
    LongLongMap childParent = myPortfolio.getChildren(parentIssueIds);
    if (childParent != null) {
      LongObjHppcOpenHashMap<LongList> parentChild = filterAndConvertToParentChild(childParent);
      parentChild.forEach(it -> cache.add(it.left(), it.right()));
    }
  }

  @NotNull
  private LongObjHppcOpenHashMap<LongList> filterAndConvertToParentChild(@NotNull LongLongMap childParent) {
    // Inverts the child-to-parent map into parent-to-children lists after scope filtering. Because
    // filtering sorts first, each list is ascending. For example, {5→1, 3→1, 9→2} with all issues
    // in scope gives {1: [3, 5], 2: [9]}.
    LongArray allChildren = new LongArray(childParent.size());
    allChildren.addAll(childParent.keysIterator());
    LongArray filteredChildren = filterAndSort(allChildren);
    LongObjHppcOpenHashMap<LongList> parentChildren = new LongObjHppcOpenHashMap<>(filteredChildren.size());
    filteredChildren.forEach(child -> {
      long parentId = childParent.get(child.value());
      LongArray children;
      // lget returns the value found by the containsKey call just before it, so nothing may run
      // between the two. The cast holds because only LongArrays are put into this map.
      if (parentChildren.containsKey(parentId)) {
        children = (LongArray) parentChildren.lget();
      } else {
        children = new LongArray(1);
        parentChildren.put(parentId, children);
      }
      children.add(child.value());
    });
    return parentChildren;
  }

  @NotNull
  private LongIterable getParentIssues(LongIterable issues) {
    LongOpenHashSet parents = new LongOpenHashSet();
    for (LongIterator it : issues) {
      // Ids of zero or below count as having no parent. The set keeps one entry when several
      // issues share a parent.
      long parent = myPortfolio.getParent(it.value());
      if (parent > 0)
        parents.add(parent);
    }
    return parents;
  }

  @Nullable
  @Override
  public ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    if (!isAvailable()) return null;
    return new ActionHandler.ExtenderActionHandler() {
      @Override
      public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to,
        @NotNull StructureGenerator.HandlingContext context)
      {
        // Yields when the moved row is not an issue, or when the target parent is not an issue. A
        // null target has no parent row and passes this check.
        if (!CoreIdentities.isIssue(extension.getItemId()) ||
          (to != null && !CoreIdentities.isIssue(to.getUnder().getItemId())))
        {
          context.yield(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.portfolio.yield.not-an-issue"));
          return;
        }
        Issue child = extension.getItem(Issue.class);
        if (child == null) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
          return;
        }
        // A null parentTo means the child is moved out from under any issue, and 0 is passed as
        // the new parent.
        Issue parentTo = (to == null) ? null : to.getUnder().getItem(Issue.class);
        if (child.getId() == null) {
          // a new issue has no current parent, so only the new parent is assigned
          context.effect(new ChangePortfolioParentEffect(myPortfolio, myJiraAgile, myItemResolver, 0L,
            child, parentTo == null ? 0L : parentTo.getId()), null);
          return;
        }
        // If the current parent already matches the target issue's id, no effect is recorded. For
        // example, a child moved under issue 10 while it is already under 10 is left unchanged.
        long parentFromId = myPortfolio.getParent(child.getId());
        if (parentFromId == StructureUtil.nnl(JiraFunc.ISSUE_ID.la(parentTo)))
          return; // nop
        // The first effect sets the new parent. The second effect restores parentFromId and is
        // passed as the counterpart of the first.
        context.effect(new ChangePortfolioParentEffect(myPortfolio, myJiraAgile, myItemResolver, child.getId(),
          null, parentTo == null ? 0L : parentTo.getId()),
          new ChangePortfolioParentEffect(myPortfolio, myJiraAgile, myItemResolver, child.getId(),
          null, parentFromId));
      }

      @Override
      public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from,
        @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context)
      {
        // Every reorder is blocked, because child order always comes from sorting by issue id
        // rather than from row positions.
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.portfolio.block.reorder"));
      }

      @NotNull
      @Override
      public String getAddOptionDescription() {
        return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.portfolio.option.add");
      }

      @NotNull
      @Override
      public String getMoveOptionDescription() {
        return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.portfolio.option.move");
      }

      @NotNull
      @Override
      public String getReorderOptionDescription() {
        return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.extender.portfolio.option.reorder");
      }
    };
  }
}
