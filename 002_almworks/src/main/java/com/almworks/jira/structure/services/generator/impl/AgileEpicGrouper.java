/*
 * Builds structure groups from issues by the epic each belongs to and turns user edits of those
 * groups into changes of epic link or epic rank. Issues with no epic share the NO_EPIC folder.
 * createGrouperFunction assembles an EpicFunction that reads each issue's epic id, maps non-zero
 * ids to epic groups and orders the epics; it also registers that function as the context's item
 * change filter. createUpdateHandler assembles an EpicHandler that emits paired apply/undo
 * effects. The rank service is fetched through OSGi on each call, and its absence makes the
 * grouper unavailable and makes the form methods throw.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.generator.GeneratorPreset;
import com.almworks.jira.structure.api2g.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.lucene.BasicReaders;
import com.almworks.jira.structure.services.StructureLuceneHelper;
import com.almworks.jira.structure.services.gh.EpicServiceWrapper;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileEpicGrouper extends AbstractGenerator.Grouper {
  private static final Logger logger = LoggerFactory.getLogger(AgileEpicGrouper.class);

  /**
   * Folder identity for issues whose epic value is 0, passed to both the grouping function and the
   * update handler.
   */
  public static final ItemIdentity NO_EPIC = ItemIdentity.stringId("com.almworks.jira.structure:type-folder", "s.grouper.agileepic.no-epic");
  /**
   * Parameter key for the rank custom field id; when it is absent, epics sort by epic name and the
   * handler blocks epic reordering.
   */
  public static final String RANK_FIELD_ID = "rankFieldId";

  private final GreenHopperIntegration myIntegration;
  private final IssueManager myIssueManager;
  private final CustomFieldManager myFieldManager;
  private final ItemResolver myItemResolver;
  private final StructureLuceneHelper myLuceneHelper;

  public AgileEpicGrouper(GreenHopperIntegration integration, IssueManager issueManager, CustomFieldManager fieldManager,
    ItemResolver itemResolver, StructureLuceneHelper luceneHelper)
  {
    myIntegration = integration;
    myIssueManager = issueManager;
    myFieldManager = fieldManager;
    myItemResolver = itemResolver;
    myLuceneHelper = luceneHelper;
  }

  @Override
  public boolean isAvailable() {
    // Only the rank service is checked here; a missing epic type or link type surfaces later as a
    // null function or handler.
    return getRankService() != null;
  }

  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context)
  {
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
    // A rank field and the epic name field are exclusive: with a rank field id, epicNameField
    // stays null, so sortEpics ranks instead of sorting by name.
    final Long rankFieldId = StructureUtil.getSingleParameterLong(parameters, RANK_FIELD_ID);
    RankService rankService = null;
    CustomField epicNameField = null;
    if (rankFieldId != null) {
      // A configured id that is not a rank field disables grouping entirely (null) instead of
      // falling back to name order.
      rankService = getRankServiceAndCheckField(rankFieldId);
      if (rankService == null) {
        return null;
      }
    } else {
      epicNameField = myIntegration.getEpicNameCustomField();
    }
    // May be null, in which case EpicFunction hands its superclass no index reader for the epic
    // link field.
    CustomField epicLinkField = myIntegration.getEpicLinkCustomField();
    EpicFunction function =
      new EpicFunction(epicIssueType, epicLinkType, epicLinkField, rankFieldId, rankService, epicNameField);
    function.setContext(context, myLuceneHelper);
    // The same instance serves both as grouping function and as the context's item change filter.
    context.addItemChangeFilter(function);
    return function;
  }

  @Nullable
  @Override
  public UpdateHandlingGenerator.Grouper.GrouperUpdateHandler createUpdateHandler(@NotNull Map<String, Object> parameters) {
    // Update handling additionally needs the epic service wrapper resolved; grouping itself does
    // not check it.
    EpicServiceWrapper epicWrapper = myIntegration.getEpicServiceWrapper();
    if (!epicWrapper.isResolved()) {
      logger.warn("Epic service wrapper is not operational");
      return null;
    }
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
    Long rankFieldId = StructureUtil.getSingleParameterLong(parameters, RANK_FIELD_ID);
    RankService rankService = null;
    if (rankFieldId != null) {
      // The service is only validated here; EpicHandler keeps just the field id.
      rankService = getRankServiceAndCheckField(rankFieldId);
      if (rankService == null) {
        return null;
      }
    }
    return new EpicHandler(epicIssueType, epicLinkType, rankFieldId);
  }

  @Nullable
  private RankService getRankServiceAndCheckField(@NotNull Long rankFieldId) {
    RankService rankService = getRankService();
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
    // The preset uses the first rank field the service returns; with no rank service or no fields
    // there are no presets.
    CustomField field = getSingleRankField();
    if (field != null) {
      return Collections.singletonList(new GeneratorPreset(
        getI18n().getText("s.ext.gen.grouper.agileepic.label"), mapOf(RANK_FIELD_ID, field.getIdAsLong())
      ));
    }
    return null;
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> params, @NotNull Map<String, Object> summaryParameters) {
    summaryParameters.put("epic", getI18n().getText("s.ext.gen.grouper.agileepic.summary.epic"));
    Long fieldId = StructureUtil.getSingleParameterLong(params, RANK_FIELD_ID);
    if (fieldId != null) {
      CustomField field = myFieldManager.getCustomFieldObject(fieldId);
      // A field id that no longer resolves puts a null name into the summary.
      summaryParameters.put("rankFieldName", field == null ? null : field.getName());
    }
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    // Throws GeneratorUnavailableException when the rank service cannot be loaded, so the form
    // cannot be filled.
    getRankServiceOrThrow();
    CustomField field = getSingleRankField();
    if (field != null) {
      form.put(RANK_FIELD_ID, field.getIdAsLong());
    }
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form)
    throws GeneratorUnavailableException
  {
    getRankServiceOrThrow();
    form.put(RANK_FIELD_ID, StructureUtil.getSingleParameterLong(parameters, RANK_FIELD_ID));
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return getI18n().getText("s.ext.gen.grouper.agileepic.summary.epic");
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors)
    throws GeneratorUnavailableException
  {
    RankService rankService = getRankServiceOrThrow();
    Long fieldId = StructureUtil.getSingleParameterLong(form, RANK_FIELD_ID);
    // No field id yields an empty map, meaning epic-name order; an id rejected by isRankField
    // records an error and also yields an empty map.
    if (fieldId != null) {
      if (rankService.isRankField(fieldId)) {
        return mapOf(RANK_FIELD_ID, fieldId);
      } else {
        errors.addError(RANK_FIELD_ID, getI18n().getText("s.gen.sort.rank.error.no-field", fieldId));
      }
    }
    return Collections.emptyMap();
  }

  private RankService getRankService() {
    try {
      // LinkageError is caught too, since the Agile API classes may fail to link; the failure is
      // logged at debug and reported as null.
      return ComponentAccessor.getOSGiComponentInstanceOfType(RankService.class);
    } catch (Exception | LinkageError e) {
      logger.debug("cannot load GreenHopper API classes", e);
      return null;
    }
  }

  @NotNull
  private RankService getRankServiceOrThrow() throws GeneratorUnavailableException {
    RankService rankService = getRankService();
    if (rankService == null) {
      throw new GeneratorUnavailableException("rank service is not found", getI18n().getText("s.gen.sort.rank.error.no-service"));
    }
    return rankService;
  }

  @Nullable
  private CustomField getSingleRankField() {
    RankService rankService = getRankService();
    if (rankService != null) {
      Collection<CustomField> fields = rankService.getRankFields();
      if (fields != null && !fields.isEmpty()) {
        // Which field counts as the single one depends on the iteration order of the service's
        // collection.
        return fields.iterator().next();
      }
    }
    return null;
  }

  private I18nHelper getI18n() {
    return ComponentAccessor.getI18nHelperFactory().getInstance(StructureAuth.getUser());
  }

  public Collection<CustomField> getRankFields() {
    RankService rankService = getRankService();
    return rankService != null ? rankService.getRankFields() : Collections.<CustomField>emptyList();
  }

  private class EpicFunction extends FieldGrouper.AbstractIssueSingleFunction<Long> {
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

    public EpicFunction(@NotNull IssueType epicIssueType, @NotNull IssueLinkType epicLinkType, @Nullable CustomField epicLinkField,
      @Nullable Long rankFieldId, @Nullable RankService rankService, @Nullable CustomField epicNameField)
    {
      // The epic link field is read as a positive long, constructed with 0L, the same value
      // getValue uses for "no epic".
      super(NO_EPIC, epicLinkField == null ? null : new BasicReaders.PositiveLongValueReader(epicLinkField.getId(), 0L));
      myEpicIssueType = epicIssueType.getId();
      myEpicLinkType = epicLinkType.getId();
      myRankFieldId = rankFieldId;
      myRankService = rankService;
      myEpicNameField = epicNameField;
    }

    @Override
    @NotNull
    protected Long getValue(@NotNull Issue issue) {
      // The epic issue is looked up and mapped to its id; nnv turns a missing epic into 0, e.g. an
      // issue outside any epic yields 0.
      return StructureUtil.nnv(JiraFunc.ISSUE_ID.la(myIntegration.getEpic(issue.getId(), myEpicLinkType, myEpicIssueType)), 0L);
    }

    @Override
    @Nullable
    protected Set<ItemIdentity> getGroups(@NotNull Long value) {
      // Value 0 gets no epic group; any other value gets exactly one group, the epic issue itself.
      return value == 0 ? null : Collections.singleton(CoreIdentities.issue(value));
    }

    @Override
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      // Epics that issueManager cannot return are dropped in toEpics, so the result can be shorter
      // than the input set.
      List<Issue> epics = toEpics(groups);
      sortEpics(epics);
      return toItemIds(epics);
    }

    @NotNull
    private List<Issue> toEpics(@NotNull Set<ItemIdentity> groups) {
      List<Issue> epics = new ArrayList<Issue>(groups.size());
      for (ItemIdentity itemId : groups) {
        assert CoreIdentities.isIssue(itemId) : itemId;
        Issue epic = myIssueManager.getIssueObject(itemId.getLongId());
        if (epic != null) {
          assert myEpicIssueType.equals(epic.getIssueTypeId()) : epic;
          epics.add(epic);
        }
      }
      return epics;
    }

    private void sortEpics(List<Issue> epics) {
      // Order preference is rank, then epic name, then issue key case-insensitively; as plain
      // strings, "abc-10" sorts before "ABC-2" because '1' precedes '2'.
      if (myRankFieldId != null) {
        // Holds because createGrouperFunction obtains a non-null service whenever a rank field id
        // is given.
        assert myRankService != null;
        Collections.sort(epics, new Comparator<Issue>() {
          @Override
          public int compare(Issue o1, Issue o2) {
            return myRankService.compareIssuePosition(myRankFieldId, o1, o2);
          }
        });
      } else if (myEpicNameField != null) {
        Collections.sort(epics, new Comparator<Issue>() {
          @Override
          public int compare(Issue o1, Issue o2) {
            return myEpicNameField.compare(o1, o2);
          }
        });
      } else {
        Collections.sort(epics, JiraFunc.ISSUE_KEY.comparator(String.CASE_INSENSITIVE_ORDER));
      }
    }

    @NotNull
    private List<ItemIdentity> toItemIds(List<Issue> epics) {
      List<ItemIdentity> result = new ArrayList<ItemIdentity>(epics.size());
      for (Issue epic : epics) {
        result.add(CoreIdentities.issue(epic.getId()));
      }
      return result;
    }
  }

  private class EpicHandler extends FieldGrouper.AbstractIssueMover<Issue> {
    @NotNull
    private final String myEpicIssueType;

    @NotNull
    private final Long myEpicLinkType;

    @Nullable
    private final Long myRankFieldId;

    public EpicHandler(@NotNull IssueType epicIssueType, @NotNull IssueLinkType epicLinkType,
      @Nullable Long rankFieldId)
    {
      super(NO_EPIC, Issue.class);
      myEpicIssueType = epicIssueType.getId();
      myEpicLinkType = epicLinkType.getId();
      myRankFieldId = rankFieldId;
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable Issue from, @Nullable Issue to,
      @NotNull StructureGenerator.HandlingContext context)
    {
      // An issue with no id gets a single effect keyed by the issue object instead of an id;
      // target 0 means removal from its epic, and no undo effect is supplied.
      if (issue.getId() == null) { // virtual issue - adding to/removing from epic only
        context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, 0L, issue, to == null ? 0L : to.getId()), null);
        return;
      }

      if (from == null) {
        // current epic is not known, look it up
        from = myIntegration.getEpic(issue.getId(), myEpicLinkType, myEpicIssueType);
      }

      // Comparing ids covers the null case too: moving from no epic to no epic, or to the current
      // epic, emits nothing.
      if (Util.equals(JiraFunc.ISSUE_ID.la(from), JiraFunc.ISSUE_ID.la(to))) {
        // looks like somebody has already moved the issue
        return;
      }

      // The first effect sets the target epic (0 for none); the second restores the previous epic
      // as undo.
      context.effect(new ChangeEpicEffect(myIntegration, myItemResolver, issue.getId(), null, to == null ? 0L : to.getId()),
        new ChangeEpicEffect(myIntegration, myItemResolver, issue.getId(), null, from == null ? 0L : from.getId()));
    }

    @Override
    protected void reorderGroup(long rowId, @NotNull Issue group, @Nullable Issue after, @Nullable Issue before,
      @Nullable Issue fromAfter, @Nullable Issue fromBefore, StructureGenerator.HandlingContext context)
    {
      // Without a rank field there is no order to change, so epic reordering is blocked with a
      // message.
      if (myRankFieldId == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.agileepic.block.no-rank-field"));
        return;
      }
      // The undo effect puts the epic back between its former neighbours fromAfter and fromBefore.
      context.effect(new ChangeEpicRankEffect(myIntegration, myItemResolver, group, after, before, myRankFieldId),
        new ChangeEpicRankEffect(myIntegration, myItemResolver, group, fromAfter, fromBefore, myRankFieldId));
    }
  }

  /**
   * Rank change whose user-facing explanation names the epic by its epic name.
   */
  private static class ChangeEpicRankEffect extends ChangeRankEffect {
    public ChangeEpicRankEffect(@NotNull GreenHopperIntegration integration, @NotNull ItemResolver itemResolver, @NotNull Issue issue,
      @Nullable Issue after, @Nullable Issue before, @Nullable Long fieldId)
    {
      super(integration, itemResolver, issue, after, before, fieldId);
    }

    @NotNull
    @Override
    protected String getChangeRankExplanation(Issue issue) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.agileepic.effect.rank", myIntegration.getEpicName(issue));
    }
  }
}
