package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.Sprint;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.LaLongListIndexReader;
import com.almworks.structure.commons.lucene.reader.LuceneFunc;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Grouping by agile sprint: issues under their sprints (an issue in several sprints is under each), the rows that are
 * in no sprint under the group that the sprint mover and the sprint filter name. A row moved to another sprint's group
 * goes to that sprint through the sprint mover (the 2.x grouper, {@code services.generator.impl.SprintGrouper}, on the
 * current generator API).
 */
public class SprintGrouper extends AbstractGenerator.Grouper {
  /**
   * The group for rows in no sprint. SprintFunction gets it as its default group.
   */
  public static final ItemIdentity NO_SPRINT = CoreIdentities.i18nFolder("s.grouper.sprint.no-sprint");

  private final GreenHopperIntegration myIntegration;
  private final ItemResolver myItemResolver;
  private final StructureLuceneHelper myLuceneHelper;
  private final EffectBasedIssueMovers myMovers;

  public SprintGrouper(GreenHopperIntegration integration, ItemResolver itemResolver, StructureLuceneHelper luceneHelper,
    EffectBasedIssueMovers movers)
  {
    myIntegration = integration;
    myItemResolver = itemResolver;
    myLuceneHelper = luceneHelper;
    myMovers = movers;
  }

  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context)
  {
    // Without the sprint custom field there is no grouping, and isAvailable is false as well.
    CustomField sprintField = myIntegration.getSprintCustomField();
    if (sprintField == null) {
      return null;
    }
    SprintFunction function = new SprintFunction(sprintField);
    // The context is set before the function is registered as a change filter, so changed items
    // can make the generation run again.
    function.setContext(context, myLuceneHelper);
    context.addItemChangeFilter(function);
    return function;
  }

  @Nullable
  @Override
  public ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    CustomField sprintField = myIntegration.getSprintCustomField();
    // The mover works on the same sprint field the grouping reads.
    return sprintField == null ? null : myMovers.getSprintMover(sprintField);
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.summary.sprint");
  }

  @Override
  public boolean isAvailable() {
    return myIntegration.getSprintCustomField() != null;
  }

  @NotNull
  private Collection<Sprint> getSprints(@NotNull Issue issue, @NotNull CustomField sprintField) {
    return myIntegration.getSprintServicesWrapper().convertSprints(sprintField.getValue(issue));
  }

  private class SprintFunction extends FieldGrouper.AbstractIssueMultiFunction<LongList> {
    private final CustomField mySprintField;

    SprintFunction(CustomField sprintField) {
      // When read from the index, sprint IDs are taken from the field's ID and parsed as positive
      // longs.
      super(myItemResolver, NO_SPRINT, new LaLongListIndexReader(sprintField.getId(), LuceneFunc.PARSE_LONG_POSITIVE));
      mySprintField = sprintField;
    }

    @NotNull
    @Override
    protected LongList getValue(@NotNull Issue issue) {
      // When the issue itself is read, sprint IDs come from the issue's sprint objects instead.
      return La.longList(getSprints(issue, mySprintField), new La<Sprint, Long>() {
        @Override
        public Long la(Sprint sprint) {
          return sprint.getSprintId();
        }
      });
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull LongList value) {
      // Each sprint ID becomes one group of the sprint item type. An issue in several sprints gets
      // several groups.
      return FieldGrouper.longIds("com.almworks.jira.structure:type-sprint", value);
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, Sprint> transformer = new La<ItemIdentity, Sprint>() {
        @Override
        public Sprint la(ItemIdentity argument) {
          // Groups are ordered by their sprints as resolved here.
          return myItemResolver.resolveItem(argument, Sprint.class);
        }
      };
      return Util.orderByTransformer(groups, transformer);
    }
  }
}
