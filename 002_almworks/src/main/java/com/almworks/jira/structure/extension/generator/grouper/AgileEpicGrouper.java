/*
 * Groups Jira issue rows under the epics they belong to, and turns drag-and-drop in that grouping
 * into changes of an issue's epic or of an epic's rank. createGrouperFunction builds an
 * EpicFunction: it finds each row's epic through the agile integration and uses 0 for rows with no
 * epic. It then orders the epic groups by the configured rank field, else by the epic name field,
 * else by issue key. createActionHandler builds an EpicHandler, which emits ChangeEpicEffect and
 * ChangeEpicRankEffect pairs: the new change plus a reverse one built from the previous state.
 * Both factories need the epic issue type and the epic link type to exist. The optional
 * rankFieldId parameter goes from the form, through buildParametersFromForm, into both factories.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandler.GrouperActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.ChangeEpicEffect;
import com.almworks.jira.structure.extension.generator.ChangeRankEffect;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.EpicServiceWrapper;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.BasicReaders;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileEpicGrouper extends AbstractGenerator.Grouper {
  private static final Logger logger = LoggerFactory.getLogger(AgileEpicGrouper.class);

  /**
   * Folder identity passed to both the grouping function and the action handler as their no-epic
   * group.
   */
  public static final ItemIdentity NO_EPIC =
    CoreIdentities.i18nFolder("s.grouper.agileepic.no-epic");
  /**
   * Parameter key for the rank custom field's numeric id. When it is absent, groups are sorted
   * without rank and reordering epics is blocked.
   */
  public static final String RANK_FIELD_ID = "rankFieldId";

  private final GreenHopperIntegration myIntegration;
  private final IssueManager myIssueManager;
  private final CustomFieldManager myFieldManager;
  private final ItemResolver myItemResolver;
  private final StructureLuceneHelper myLuceneHelper;
  private final StructurePluginHelper myHelper;

  public AgileEpicGrouper(GreenHopperIntegration integration, IssueManager issueManager, CustomFieldManager fieldManager,
    ItemResolver itemResolver, StructureLuceneHelper luceneHelper, StructurePluginHelper helper)
  {
    myIntegration = integration;
    myIssueManager = issueManager;
    myFieldManager = fieldManager;
    myItemResolver = itemResolver;
    myLuceneHelper = luceneHelper;
    myHelper = helper;
  }

  @Override
  public boolean isAvailable() {
    // Availability depends only on the rank service being obtainable, even though grouping itself
    // can run without a rank field.
    return RankAPIAccessor.getRankService() != null;
  }

  /**
   * Use the BiFunction to do something with {@link IssueType} for epics and {@link IssueLinkType} for epic links, both types are known.
   * Return either the value returned from the function, or null in case {@link IssueType} or {@link IssueLinkType} is not available.
   */
  @Nullable
  private <R> R withEpicLink(BiFunction<IssueType, IssueLinkType, R> function) {
    IssueType epicIssueType = myIntegration.getEpicIssueType();
    if (epicIssueType == null) {
      logger.warn("Epic issue type is not found");
      return null;
    }
    IssueLinkType epicLinkType = myIntegration.getEpicLinkType();
    if (epicLinkType == null) {
      logger.warn("Epic link type is not found");
      return null;
    }
    // The function runs only when both epic types are present, so it may treat both arguments as
    // non-null.
    return function.apply(epicIssueType, epicLinkType);
  }

  @Override
  public GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    // Yields null when an epic type is missing or when a configured rankFieldId is not a rank
    // field; no partial function is built.
    return withEpicLink((epicIssueType, epicLinkType) -> {
      Long rankFieldId = StructureUtil.getSingleParameterLong(parameters, RANK_FIELD_ID);
      RankService rankService = null;
      CustomField epicNameField = null;
      // The rank service and the epic name field are mutually exclusive here: with a rank field id
      // the name field stays null, so sortEpics picks rank ordering. Without one it falls back to
      // the name field.
      if (rankFieldId != null) {
        // The helper returns Object, so the result is cast. A non-null result already passed the
        // isRankField check.
        rankService = (RankService) getRankServiceAndCheckField(rankFieldId);
        if (rankService == null) {
          return null;
        }
      } else {
        epicNameField = myIntegration.getEpicNameCustomField();
      }
      CustomField epicLinkField = myIntegration.getEpicLinkCustomField();
      EpicFunction function =
        new EpicFunction(epicIssueType, epicLinkType, epicLinkField, rankFieldId, rankService, epicNameField);
      // The context is set before the function is registered, so the same object serves both as
      // the grouping function and as the context's item change filter.
      function.setContext(context, myLuceneHelper);
      context.addItemChangeFilter(function);
      return function;
    });
  }

  @Nullable
  @Override
  public GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    EpicServiceWrapper epicWrapper = myIntegration.getEpicServiceWrapper();
    // The handler is refused when the epic service wrapper is not available, even if both epic
    // types exist.
    if (!epicWrapper.isAvailable()) {
      logger.warn("Epic service wrapper is not operational");
      return null;
    }
    return withEpicLink((epicIssueType, epicLinkType) -> {
      Long rankFieldId = StructureUtil.getSingleParameterLong(parameters, RANK_FIELD_ID);
      // A missing rank field still yields a handler; only an invalid one is rejected. Without a
      // rank field, reorderGroup later blocks epic reordering.
      if (rankFieldId != null) {
        if (getRankServiceAndCheckField(rankFieldId) == null) {
          return null;
        }
      }
      return new EpicHandler(epicIssueType, epicLinkType, rankFieldId);
    });
  }

  @Nullable
  private Object getRankServiceAndCheckField(@NotNull Long rankFieldId) {
    RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null) {
      logger.warn("Rank service is not found");
      return null;
    }
    if (!rankService.isRankField(rankFieldId)) {
      logger.warn("Field " + rankFieldId + " is not a rank field");
      return null;
    }
    return rankService;
  }

  @Nullable
  @Override
  public List<GeneratorPreset> getPresets() {
    // The single preset uses the first rank field the service reports; with no rank service or no
    // rank fields, no preset is offered.
    CustomField field = getSingleRankField();
    if (field != null)
      return Collections.singletonList(new GeneratorPreset(myHelper.getI18n().getText("s.ext.gen.grouper.agileepic.label"), mapOf(RANK_FIELD_ID, field.getIdAsLong())));
    return null;
  }

  public void addParametersForSummary(@NotNull Map<String, Object> params, @NotNull Map<String, Object> summaryParameters) {
    summaryParameters.put("epic", myHelper.getI18n().getText("s.ext.gen.grouper.agileepic.summary.epic"));
    // rankFieldName is added only when a field id is configured, and it is null when that id no
    // longer resolves to a custom field.
    Long fieldId = StructureUtil.getSingleParameterLong(params, RANK_FIELD_ID);
    if (fieldId != null) {
      CustomField field = myFieldManager.getCustomFieldObject(fieldId);
      summaryParameters.put("rankFieldName", field == null ? null : field.getName());
    }
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    // Called only for its check: the form cannot be prepared without a rank service.
    getRankServiceOrThrow();
    CustomField field = getSingleRankField();
    if (field != null)
      form.put(RANK_FIELD_ID, field.getIdAsLong());
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    getRankServiceOrThrow();
    // Copies the stored id as is, so the form gets null when no rank field was configured.
    form.put(RANK_FIELD_ID, StructureUtil.getSingleParameterLong(parameters, RANK_FIELD_ID));
  }

  @Override
  public @Nullable String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return myHelper.getI18n().getText("s.ext.gen.grouper.agileepic.summary.epic");
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    RankService rankService = (RankService) getRankServiceOrThrow();
    Long fieldId = StructureUtil.getSingleParameterLong(form, RANK_FIELD_ID);
    // A missing field id gives an empty map with no error, meaning sorting without rank. An id
    // that is not a rank field adds an error and also returns an empty map. Example: form
    // rankFieldId 10100 that the service accepts gives {rankFieldId: 10100}.
    if (fieldId != null) {
      if (rankService.isRankField(fieldId)) {
        return mapOf(RANK_FIELD_ID, fieldId);
      } else {
        errors.addError(RANK_FIELD_ID, myHelper.getI18n().getText("s.gen.sort.rank.error.no-field", fieldId));
      }
    }
    return Collections.emptyMap();
  }

  @NotNull
  private Object getRankServiceOrThrow() throws GeneratorUnavailableException {
    RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null)
      throw new GeneratorUnavailableException("rank service is not found", myHelper.getI18n().getText("s.gen.sort.rank.error.no-service"));
    return rankService;
  }

  @Nullable
  private CustomField getSingleRankField() {
    RankService rankService = RankAPIAccessor.getRankService();
    if (rankService != null) {
      Collection<CustomField> fields = rankService.getRankFields();
      if (fields != null && !fields.isEmpty()) {
        return fields.iterator().next();
      }
    }
    return null;
  }

  public Collection<CustomField> getRankFields() {
    RankService rankService = RankAPIAccessor.getRankService();
    // Empty list instead of null when the rank service is missing.
    return rankService != null ? rankService.getRankFields() : Collections.emptyList();
  }

  /**
   * Grouping function whose value per row is the id of the row's epic issue, with 0 standing for
   * no epic.
   */
  private class EpicFunction extends AbstractIssueSingleFunction<Long> {
    @NotNull
    private final String myEpicIssueType;
    @NotNull
    private final Long myEpicLinkType;
    @Nullable
    private final Long myRankFieldId;
    @Nullable
    private final RankService myRankService;
    @Nullable
    private final CustomField myEpicNameField;

    public EpicFunction(@NotNull IssueType epicIssueType, @NotNull IssueLinkType epicLinkType, @Nullable CustomField epicLinkField, @Nullable Long rankFieldId, @Nullable RankService rankService, @Nullable CustomField epicNameField) {
      // The base class gets a reader of the epic link field's values with 0 as the default, or no
      // reader at all when the epic link custom field is missing.
      super(myItemResolver, NO_EPIC, epicLinkField == null ? null :
        new BasicReaders.PositiveLongValueReader(epicLinkField.getId(), 0L));
      myEpicIssueType = epicIssueType.getId();
      myEpicLinkType = epicLinkType.getId();
      myRankFieldId = rankFieldId;
      myRankService = rankService;
      myEpicNameField = epicNameField;
    }

    @Nullable
    @Override
    protected Long getValue(@NotNull StructureRow row) {
      long issueId = row.getItemId().getLongId();
      // getEpic yields the epic issue or null; ISSUE_ID extracts its id and nnv maps null to 0.
      // Example: a row for an issue in epic 42 gives 42, and an issue with no epic gives 0.
      return StructureUtil.nnv(JiraFunc.ISSUE_ID.la(myIntegration.getEpic(issueId, myEpicLinkType, myEpicIssueType)), 0L);
    }

    @NotNull
    @Override
    protected Long getValue(@NotNull Issue issue) {
      // Values are always taken from the row overload above, so this Issue-based overload is not
      // meant to be reached.
      throw new IllegalStateException("Shouldn't be called");
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull Long value) {
      // Value 0 yields no group set. Any other value yields exactly one group, the epic issue's
      // identity.
      return value == 0 ? null : Collections.singleton(CoreIdentities.issue(value));
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      //todo there is a more optimal way, where items are retrieved on demand for every group separately,
      // and group values are separately retrieved during grouper pre-process, so comparator does not need to retrieve issues
      // arguably, sorting groups should be done in every grouper fn anyway
      List<Issue> epics = toEpics(groups);
      // Sorts the loaded issues in place, so toEpics must return a mutable list.
      sortEpics(epics);
      return toItemIds(epics);
    }

    @NotNull
    private List<Issue> toEpics(@NotNull Set<ItemIdentity> groups) {
      List<Long> issueIds = groups.stream()
        .map(itemId -> {
          assert CoreIdentities.isIssue(itemId) : itemId;
          return itemId.getLongId();
        })
        .collect(Collectors.toList());
      // Loads every epic in one call and copies into an ArrayList so the list can be sorted. The
      // assert below runs only with assertions enabled.
      List<Issue> epics = new ArrayList<>(myIssueManager.getIssueObjects(issueIds));
      assert epics.stream().allMatch(epic -> myEpicIssueType.equals(epic.getIssueTypeId()));
      return epics;
    }

    private void sortEpics(List<Issue> epics) {
      // Ordering priority: rank field, then epic name field, then issue key.
      if (myRankFieldId != null) {
        // Holds because createGrouperFunction sets the rank service whenever it passes a rank
        // field id.
        assert myRankService != null;
        epics.sort((o1, o2) -> myRankService.compareIssuePosition(myRankFieldId, o1, o2));
      } else if (myEpicNameField != null) {
        epics.sort(myEpicNameField::compare);
      } else {
        // Keys compare case-insensitively, so a lowercase key and its uppercase form are treated
        // as equal.
        epics.sort(JiraFunc.ISSUE_KEY.comparator(String.CASE_INSENSITIVE_ORDER));
      }
    }

    @NotNull
    private List<ItemIdentity> toItemIds(List<Issue> epics) {
      List<ItemIdentity> result = new ArrayList<>(epics.size());
      for (Issue epic : epics) {
        // Keeps the sorted epic order; each epic becomes an issue identity by id.
        result.add(CoreIdentities.issue(epic.getId()));
      }
      return result;
    }
  }

  /**
   * Action handler turning moves of issues between epic groups, and reordering of epic groups,
   * into effects.
   */
  private class EpicHandler extends AbstractFieldMover<Issue> {
    @NotNull
    private final String myEpicIssueType;
    @NotNull
    private final Long myEpicLinkType;
    @Nullable
    private final Long myRankFieldId;

    public EpicHandler(@NotNull IssueType epicIssueType, @NotNull IssueLinkType epicLinkType, @Nullable Long rankFieldId) {
      super(NO_EPIC, Issue.class);
      myEpicIssueType = epicIssueType.getId();
      myEpicLinkType = epicLinkType.getId();
      myRankFieldId = rankFieldId;
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable Issue from, @Nullable Issue to, @NotNull HandlingContext context) {
      // An issue without an id is being created, so the effect carries the issue object with id 0
      // and the target epic id, or 0 for no epic. No reverse effect is given.
      if (issue.getId() == null) {
        // adding a new issue, its Epic will be set from its parent values
        context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, 0, issue, to == null ? 0L : to.getId()), null);
      } else {
        if (from == null) {
          // When the caller does not know the source group, the issue's current epic is looked up
          // so the reverse effect restores it.
          from = myIntegration.getEpic(issue.getId(), myEpicLinkType, myEpicIssueType);
        }
        // Compares epic ids, not objects. If both sides are null, or both are the same epic,
        // nothing is emitted.
        if (Util.equals(JiraFunc.ISSUE_ID.la(from), JiraFunc.ISSUE_ID.la(to))) {
          // no change, exit
          return;
        }
        // The first effect sets the target epic (0 meaning remove from epic). The second sets the
        // previous epic back, 0 if there was none.
        context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, issue.getId(), null, to == null ? 0L : to.getId()),
          new ChangeEpicEffect(myIntegration, myItemResolver, issue.getId(), null, from == null ? 0L : from.getId()));
      }
    }

    @Override
    protected void reorderGroup(long rowId, @NotNull Issue group, @Nullable Issue after, @Nullable Issue before, @Nullable Issue fromAfter, @Nullable Issue fromBefore, HandlingContext context) {
      // Without a rank field there is no order to change, so the move is blocked with a localized
      // message.
      if (myRankFieldId == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.agileepic.block.no-rank-field"));
      } else {
        // The first effect ranks the epic between its new neighbours, and the reverse one ranks it
        // back between its previous neighbours.
        context.effect(new ChangeEpicRankEffect(myIntegration, myItemResolver, group, after, before, myRankFieldId),
          new ChangeEpicRankEffect(myIntegration, myItemResolver, group, fromAfter, fromBefore, myRankFieldId));
      }
    }
  }

  /**
   * Rank change effect that only replaces the explanation text, naming the epic in it.
   */
  private static class ChangeEpicRankEffect extends ChangeRankEffect {
    public ChangeEpicRankEffect(@NotNull GreenHopperIntegration integration, @NotNull ItemResolver itemResolver, @NotNull Issue issue, @Nullable Issue after, @Nullable Issue before, @Nullable Long fieldId) {
      super(integration, itemResolver, issue, after, before, fieldId);
    }

    @Override
    @NotNull
    protected String getChangeRankExplanation(Issue issue) {
      // The message is localized for the current user and filled with the epic's name from the
      // integration.
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.agileepic.effect.rank", myIntegration.getEpicName(issue));
    }
  }
}
