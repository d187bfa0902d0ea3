/*
 * Groups issues in a generated structure by the agile sprints they belong to, and turns drags
 * between those groups into sprint changes. createGrouperFunction builds a SprintFunction that
 * gets each issue's sprint ids from the sprint custom field or the Lucene index. It maps those ids
 * to sprint identities and orders the groups by resolving each one to a Sprint.
 * createUpdateHandler returns a SprintUpdateHandler, which turns a move into a forward and a
 * reverse ChangeSprintEffect. Each effect re-checks the sprints, permissions and board only when
 * it is applied, and then defers the real change to the sprint services wrapper.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.UpdateEffect;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.lucene.LaLongListIndexReader;
import com.almworks.jira.structure.lucene.LuceneFunc;
import com.almworks.jira.structure.services.StructureLuceneHelper;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.services.gh.Sprint;
import com.almworks.jira.structure.services.gh.SprintServicesWrapper;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.StructureRunnable;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.EmptyEffect;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.statistics.util.LongComparator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.StructureAuth.getDirectoryUser;
import static com.almworks.jira.structure.api2g.item.CoreIdentities.issue;
import static com.almworks.jira.structure.api2g.item.CoreIdentities.sprint;
import static com.almworks.jira.structure.util.StructureFunc.SPRINT_ID;
import static com.almworks.jira.structure.util.StructureUtil.getTextInCurrentUserLocale;
import static com.almworks.jira.structure.util.StructureUtil.nnl;
import static java.util.Collections.singleton;

public class SprintGrouper extends AbstractGenerator.Grouper {
  private static final Logger logger = LoggerFactory.getLogger(SprintGrouper.class);

  /**
   * Folder-type identity handed to the base classes of both SprintFunction and
   * SprintUpdateHandler, so the read path and the update path use the same identity.
   */
  public static final ItemIdentity NO_SPRINT = ItemIdentity.stringId("com.almworks.jira.structure:type-folder",
    "s.grouper.sprint.no-sprint");

  private final GreenHopperIntegration myIntegration;
  private final ItemResolver myItemResolver;
  private final StructurePluginHelper myHelper;
  private final StructureLuceneHelper myLuceneHelper;

  public SprintGrouper(GreenHopperIntegration integration, ItemResolver itemResolver,
    StructurePluginHelper helper, StructureLuceneHelper luceneHelper)
  {
    myIntegration = integration;
    myItemResolver = itemResolver;
    myHelper = helper;
    myLuceneHelper = luceneHelper;
  }

  /**
   * Returns null when the sprint custom field is missing, so no grouping happens. Otherwise the
   * function gets the context and the Lucene helper, and is registered as an item change filter
   * before it is returned.
   */
  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> groupBy,
    @NotNull StructureGenerator.GenerationContext context)
  {
    CustomField sprintField = myIntegration.getSprintCustomField();
    if (sprintField != null) {
      SprintFunction function = new SprintFunction(sprintField);
      function.setContext(context, myLuceneHelper);
      context.addItemChangeFilter(function);
      return function;
    }
    return null;
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> groupBy) {
    return getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.summary.sprint");
  }

  /**
   * Uses the same field check as createGrouperFunction, so the grouper is offered only when that
   * method can return a function.
   */
  @Override
  public boolean isAvailable() {
    return myIntegration.getSprintCustomField() != null;
  }

  /**
   * The handler is created even without a sprint field, because moveIssue looks the field up
   * itself and blocks when it is absent.
   */
  @Nullable
  @Override
  public UpdateHandlingGenerator.Grouper.GrouperUpdateHandler createUpdateHandler(@NotNull Map<String, Object> groupBy) {
    return new SprintUpdateHandler();
  }

  /**
   * Reads the raw custom field value for the issue and lets the sprint services wrapper convert it
   * to Sprint objects.
   */
  @NotNull
  private Collection<Sprint> getSprints(@NotNull Issue issue, @NotNull CustomField sprintField) {
    return myIntegration.getSprintServicesWrapper().convertSprints(sprintField.getValue(issue));
  }

  /**
   * Each issue's grouping value is the list of its sprint ids, and each id becomes its own group.
   */
  private class SprintFunction extends FieldGrouper.AbstractIssueMultiFunction<LongList> {
    private final CustomField mySprintField;

    protected SprintFunction (CustomField sprintField) {
      // The index reader reads the sprint field by its id, parses the terms as positive longs, and
      // falls back to an empty list when an issue has no value.
      super(NO_SPRINT, new LaLongListIndexReader(sprintField.getId(), LuceneFunc.PARSE_LONG_POSITIVE, LongList.EMPTY));
      mySprintField = sprintField;
    }

    @NotNull
    @Override
    protected LongList getValue(@NotNull Issue issue) {
      return La.longList(getSprints(issue, mySprintField), StructureFunc.SPRINT_ID);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull LongList value) {
      // Each id becomes a sprint-type identity; for example, ids 3 and 7 give two group
      // identities.
      return FieldGrouper.longIds("com.almworks.jira.structure:type-sprint", value);
    }

    /**
     * Groups are ordered by resolving each identity to a Sprint through the item resolver and
     * ordering by that result.
     */
    @Override
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, Sprint> transformer = new La<ItemIdentity, Sprint>() {
        @Override @Nullable
        public Sprint la(ItemIdentity argument) {
          return myItemResolver.resolveItem(argument, Sprint.class);
        }
      };
      return Util.orderByTransformer(groups, transformer);
    }
  }

  private class SprintUpdateHandler extends FieldGrouper.AbstractIssueMover<Sprint> {
    /**
     * The sprint field is fetched on first use in moveIssue rather than when the handler is built.
     */
    private final StrongLazyReference<CustomField> mySprintField = new StrongLazyReference<CustomField>() {
      @Override
      protected CustomField load() {
        return myIntegration.getSprintCustomField();
      }
    };

    protected SprintUpdateHandler () {
      super(NO_SPRINT, Sprint.class);
    }

    @Override
    protected void moveIssue(long itemId, @NotNull Issue issue, boolean byDrag, @Nullable Sprint fromGroup,
      @Nullable Sprint toGroup, @NotNull StructureGenerator.HandlingContext context)
    {
      CustomField sprintField = mySprintField.get();
      if (sprintField == null) {
        context.block(getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.block.no-sprint-field"));
        return;
      }

      // Without an issue id no ChangeSprintEffect can be built, so only the permission check runs.
      // If it passes, an EmptyEffect with no undo is recorded, which allows the move without
      // changing any sprint.
      Long issueId = issue.getId();
      if (issueId == null) {
        String reason = myIntegration.checkChangeSprintPermissions(issue);
        if(reason != null)
          context.block(reason);
        else
          context.effect(EmptyEffect.INSTANCE, null); // dummy effect
        return;
      }
      // When the source group is unknown, the issue's first sprint that is not closed is used as
      // the source.
      if (fromGroup == null)
        fromGroup = getOpenSprint(issue, sprintField);
      // With no source sprint and no target sprint there is no sprint change, so no effect is
      // recorded.
      if (fromGroup == null && toGroup == null) {
        // nothing to do
        return;
      }
      // The second effect swaps the two sprint ids, so it reverses the first. Absent sides go
      // through nnl, and the constructor asserts that at least one id is positive.
      context.effect(new ChangeSprintEffect(issueId, nnl(SPRINT_ID.la(fromGroup)), nnl(SPRINT_ID.la(toGroup))),
        new ChangeSprintEffect(issueId, nnl(SPRINT_ID.la(toGroup)), nnl(SPRINT_ID.la(fromGroup)))
      );
    }

    /**
     * Returns the first sprint that is not closed, in the order the wrapper returns them. Returns
     * null when the issue has no sprints or all of them are closed.
     */
    private Sprint getOpenSprint(Issue issue, CustomField sprintField) {
      Collection<Sprint> sprints = getSprints(issue, sprintField);
      for (Sprint sprint : sprints) {
        if (!sprint.isClosed())
          return sprint;
      }
      return null;
    }

    /**
     * Sprint groups can't be reordered by hand, so every reorder is blocked.
     */
    @Override
    protected void reorderGroup(long itemId, @NotNull Sprint group, @Nullable Sprint newPredecessorGroup,
      @Nullable Sprint newSuccessorGroup, @Nullable Sprint oldPredecessorGroup, @Nullable Sprint oldSuccessorGroup,
      StructureGenerator.HandlingContext context)
    {
      context.block(getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.block.reorder"));
    }
  }

  /**
   * Stores only ids so that the issue and sprints are resolved again when the effect is applied;
   * an id of zero or less means there is no sprint on that side.
   */
  private class ChangeSprintEffect implements UpdateEffect {
    private final long myIssueId;
    private final long myFromSprintId;
    private final long myToSprintId;

    public ChangeSprintEffect(long issueId, long fromSprintId, long toSprintId) {
      assert fromSprintId > 0 || toSprintId > 0;
      myIssueId = issueId;
      myFromSprintId = fromSprintId;
      myToSprintId = toSprintId;
    }

    /**
     * The checks run in a fixed order: the wrapper can change sprints, the issue resolves, the
     * target sprint exists and is open, the source sprint exists and is open, permissions, then
     * the board. The first check that fails blocks and returns.
     */
    @Override
    public void apply(StructureGenerator.EffectContext context) {
      final SprintServicesWrapper wrapper = myIntegration.getSprintServicesWrapper();
      if (!wrapper.canChangeSprints()) {
        context.block(getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.block.no-wrapper"));
        return;
      }

      final Issue issue = myItemResolver.resolveItem(issue(myIssueId), Issue.class);
      if (issue == null) {
        context.block(getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
        return;
      }

      final Sprint to;
      if (myToSprintId > 0) {
        to = myItemResolver.resolveItem(sprint(myToSprintId), Sprint.class);
        if (to == null) {
          context.block(getTextInCurrentUserLocale("s.ext.gen.agile.block.no-sprint"));
          return;
        }
        if (to.isClosed()) {
          context.block(getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.block.to-closed"));
          return;
        }
      } else
        to = null;

      final Sprint from;
      if (myFromSprintId > 0) {
        from = myItemResolver.resolveItem(sprint(myFromSprintId), Sprint.class);
        if (from == null) {
          context.block(getTextInCurrentUserLocale("s.ext.gen.agile.block.no-sprint"));
          return;
        }
        if (from.isClosed()) {
          context.block(getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.block.from-closed"));
          return;
        }
      } else
        from = null;

      // At least one positive id passed the checks above, so at least one sprint was resolved
      // here.
      assert from != null || to != null;
      String reason = myIntegration.checkChangeSprintPermissions(issue);
      if (reason != null) {
        context.block(reason);
        return;
      }

      if (to != null) {
        /* Check that the issue stays on the target sprint's board: moving an issue out of the board is forbidden.
         * When adding to a sprint, the issue must match the board's filter query. */
        Long toRapidViewId = to.getRapidViewId();
        // A move between two sprints must stay on one board. The board ids are compared with
        // LongComparator, so boxed values are compared by value, not by reference.
        if (from != null) {
          // check it's the same board from which we are moving
          Long fromRapidViewId = from.getRapidViewId();
          if (LongComparator.COMPARATOR.compare(toRapidViewId, fromRapidViewId) != 0) {
            context.block(getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.block.unsuitable-rapid-view"));
            return;
          }
        } else if (toRapidViewId != null) {
          Query query = myIntegration.getRapidViewFilterQuery(getDirectoryUser(), toRapidViewId);
          if (query == null) {
            // can't find or access view filter
            context.block(getTextInCurrentUserLocale("s.ext.gen.agile.block.no-rapid-view"));
            return;
          } else {
            LongArray collector = new LongArray();
            try {
              // Matches a list holding only this issue against the board query; an empty collector
              // means the issue falls outside the board filter.
              myHelper.matchIssues(new LongList.Single(issue.getId()), query, true, collector);
              if (collector.isEmpty()) {
                context.block(getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.block.unsuitable-rapid-view"));
                return;
              }
            } catch (SearchException e) {
              logger.warn("Search error", e);
              context.block(getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.block.rapid-view-search-error"));
              return;
            }
          }
        }
      }

      // The message depends on which side is missing; a move between two sprints names only the
      // target sprint.
      final String explanation;
      if (to == null) // if to is null, then from is not
        explanation = getTextInCurrentUserLocale("s.ext.gen.agile.effect.sprint.remove", issue.getKey(), from.getName());
      else if (from == null) // to is not null, from is null
        explanation = getTextInCurrentUserLocale("s.ext.gen.agile.effect.sprint.add", issue.getKey(), to.getName());
      else // both are not null
        explanation = getTextInCurrentUserLocale("s.ext.gen.agile.effect.sprint.move", issue.getKey(), to.getName());

      // The actual sprint change is deferred to a runnable that runs as the current user. With no
      // target, the issue is removed from the source sprint; otherwise it is moved to the target,
      // and the source may be null.
      context.effect(explanation, new StructureRunnable() {
        @Override
        public void run() throws StructureException {
          final ApplicationUser user = StructureAuth.getUser();
          if (to == null)
            wrapper.removeIssuesFromSprint(user, from, singleton(issue));
          else
            wrapper.moveIssuesToSprint(user, from, to, singleton(issue));
        }
      });
    }
  }
}
