/*
 * Moves an issue into a sprint, out of one, or between two, through the agile integration's sprint
 * services. resolve first checks that sprints can be changed, that the sprint field exists and
 * that the user has rank permission. It then takes the source sprint from the from parameter, or
 * else from the issue's open sprint, and checks the target sprint's board. It runs the move with
 * an undo that swaps source and target. Descriptions pick add, remove or move keys, and optimize
 * keeps the last effect per issue together with gathered conflicts.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.structure.commons.agile.Sprint;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.parameter.ConflictsParameter;
import com.almworks.jira.structure.effectprovider.parameter.SprintParameter;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.SprintServicesWrapper;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.statistics.util.LongComparator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintEffectProvider extends UpdateIssueEffectProvider implements ConflictSupportingEffectProvider {
  /**
   * These keys are shared with stored effects: the static builders and optimize write them
   * directly, so they must match the parameters registered in the constructor.
   */
  private static final String TO_SPRINT_PARAMETER_KEY = "to";
  private static final String FROM_SPRINT_PARAMETER_KEY = "from";
  private static final String FROM_CONFLICT_PARAMETER_KEY = "fromConflicts";
  private final SprintParameter myToParameter;
  private final SprintParameter myFromParameter;
  private final ConflictsParameter myConflictsParameter;
  private final ConflictsParameter myFromConflictsParameter;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final StructurePluginHelper myHelper;
  /**
   * The sprint custom field is looked up once, on first use, and is checked for null in resolve.
   */
  private final StrongLazyReference<CustomField> mySprintField;

  public SprintEffectProvider(EffectProviderHelper providerHelper, GreenHopperIntegration greenHopperIntegration, StructurePluginHelper structurePluginHelper) {
    super(providerHelper);
    myToParameter = addParameter(new SprintParameter(greenHopperIntegration, TO_SPRINT_PARAMETER_KEY));
    myFromParameter = addParameter(new SprintParameter(greenHopperIntegration, FROM_SPRINT_PARAMETER_KEY));
    // Target conflicts use the key conflicts, which is also the key optimize writes gathered
    // target conflicts under.
    myConflictsParameter = addParameter(new ConflictsParameter("conflicts"));
    myFromConflictsParameter = addParameter(new ConflictsParameter(FROM_CONFLICT_PARAMETER_KEY));
    myGreenHopperIntegration = greenHopperIntegration;
    myHelper = structurePluginHelper;
    mySprintField = StrongLazyReference.create(myGreenHopperIntegration::getSprintCustomField);
  }

  @NotNull
  public static StoredEffect moveIssueToSprint(@NotNull Issue issue, Long fromSprintId, Long toSprintId) {
    return new StoredEffect.Builder(CoreEffects.setSprint(issue, toSprintId)).setParameter(FROM_SPRINT_PARAMETER_KEY, fromSprintId).build();
  }

  @NotNull
  public static StoredEffect moveIssueToSprint(@NotNull Issue issue, @Nullable Sprint fromSprint, @Nullable Sprint toSprint) {
    // Null sprints map to null ids; e.g. moving from no sprint to sprint 7 stores from null and a
    // target of 7.
    return moveIssueToSprint(issue, fromSprint != null ? fromSprint.getSprintId() : null, toSprint != null ? toSprint.getSprintId() : null);
  }

  private boolean valueEquals(@Nullable Sprint to, @Nullable Sprint from) {
    // Two nulls are equal, one null and one sprint are not, and two sprints match by id.
    return from == null && to == null || to != null && from != null && from.getSprintId() == to.getSprintId();
  }
  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    SprintServicesWrapper wrapper = myGreenHopperIntegration.getSprintServicesWrapper();
    // Checks run in order and the first failure is returned: sprint services, sprint field, rank
    // permission, then the source and target sprints.
    if (!wrapper.canChangeSprints()) {
      return Response.error("s.ext.gen.grouper.agilesprint.block.no-wrapper");
    }
    if (mySprintField.get() == null) {
      return Response.error("s.ext.gen.grouper.agilesprint.block.no-sprint-field");
    }
    String permError = myGreenHopperIntegration.checkChangeRankPermissions(issue);
    if (permError != null) {
      return Response.error("s.ext.gen.grouper.agilesprint.block.no-permission", permError);
    }
    Sprint to = rp.get(myToParameter);
    Sprint from = getFrom(rp);
    // A target equal to the source, including no sprint to no sprint, is a no-op with a null
    // effect.
    if (valueEquals(to, from)) {
      return Response.value(null);
    }
    // A closed source sprint blocks the change, even when the issue is only being removed from it.
    if (from != null && from.isClosed()) {
      return Response.error(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.agilesprint.block.from-closed"));
    }
    if (to != null) {
      if (to.isClosed()) {
        return Response.error("s.ext.gen.grouper.agilesprint.block.to-closed");
      }
      Long toRapidViewId = to.getRapidViewId();
      if (toRapidViewId == null) {
        return Response.error(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-rapid-view"));
      }
      // With no source sprint, the target board's filter query must match this issue, which is
      // checked by running the query against this issue's id alone.
      if (from == null) {
        Query query = myGreenHopperIntegration.getRapidViewFilterQuery(StructureAuth.getUser(), toRapidViewId);
        if (query == null) {
          return Response.error(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-rapid-view"));
        }
        LongArray collector = new LongArray();
        try {
          myHelper.matchIssues(new LongList.Single(issue.getId()), query, true, collector);
          if (collector.isEmpty()) {
            return Response.error("s.ext.gen.grouper.agilesprint.block.unsuitable-rapid-view");
          }
        } catch (SearchException e) {
          return Response.error("s.ext.gen.grouper.agilesprint.block.rapid-view-search-error");
        }
      } else {
        Long fromRapidViewId = from.getRapidViewId();
        // With a source sprint, the two sprints' board ids must compare equal, otherwise the board
        // is reported unsuitable.
        if (LongComparator.COMPARATOR.compare(toRapidViewId, fromRapidViewId) != 0) {
          return Response.error("s.ext.gen.grouper.agilesprint.block.unsuitable-rapid-view");
        }
      }
    }
    // The action runs as the current user: with no target it removes the issue from the source
    // sprint, otherwise it moves the issue into the target.
    return myProviderHelper.effectResponse(() -> createUndo(issue, rp), () -> {
      ApplicationUser user = StructureAuth.getUser();
      if (to == null) {
        wrapper.removeIssuesFromSprint(user, from, Collections.singleton(issue));
      } else {
        wrapper.moveIssuesToSprint(user, to, Collections.singleton(issue));
      }
    });
  }

  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // Source and target are swapped, so the undo moves the issue back; e.g. 3 to 7 gives an undo
    // of 7 to 3, and a removal from 3 gives an add to 3.
    return moveIssueToSprint(issue, rp.get(myToParameter), getFrom(rp));
  }


  @Override
  @NotNull
  public String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText) {
    // Conflict variants map to their base key, and the empty key maps to add, so each case has one
    // HTML layout.
    String descriptionKey = getDescriptionHTMLKey(descriptionText);
    List<Pair<SprintParameter, ConflictsParameter>> usedParameters = getDescriptionParametersByKey(descriptionKey);
    // Slot 0 is the encoded issue key, and each further slot belongs to one used sprint parameter
    // in order; e.g. move gives [issue key, from, to].
    Object[] args = new Object[usedParameters.size() + 1];
    args[0] = myProviderHelper.htmlEncode(descriptionText.getArguments()[0]);
    List<List<Object>> allConflicts = usedParameters.stream().map(p -> p.getRight().resolve(effect).getValue()).collect(Collectors.toList());
    // When no used parameter has conflicts, the plain encoded description is returned.
    if (allConflicts.stream().allMatch(c -> c == null || c.isEmpty())) {
      return myProviderHelper.htmlEncode(descriptionText);
    }
    for (int i = 1; i < args.length; i++) {
      List<Object> conflicts = allConflicts.get(i-1);
      // A parameter with conflicts becomes a select of its stored value among the conflicts; one
      // without conflicts keeps its encoded description argument at the same index.
      if (conflicts != null && !conflicts.isEmpty()) {
        SprintParameter valueParameter = usedParameters.get(i-1).getLeft();
        Object value = effect.getParameters().get(valueParameter.getKey());
        args[i] = myConflictsParameter.createSelectHTML(
            Collections.singletonList(value), conflicts, String.format("class=\"s-aui-select2\" data-effect-parameter=\"%s\"", valueParameter.getKey()),
            o -> myConflictsParameter.describeSingleConflictValue(o, valueParameter)
        );
      } else {
        args[i] = myProviderHelper.htmlEncode(descriptionText.getArguments()[i]);
      }
    }
    return myProviderHelper.getAsHTMLWithConflicts(descriptionKey, args);
  }

  private String getDescriptionHTMLKey(@NotNull I18nText descriptionText) {
    // E.g. description.move.conflict becomes description.move, and description.empty.conflict
    // becomes description.empty and then add.
    String descriptionKey = descriptionText.getI18nKey().replace(".conflict", "");
    if (descriptionKey.equals("s.ext.gen.agile.effect.sprint.description.empty")) {
      return "s.ext.gen.agile.effect.sprint.description.add";
    }
    return descriptionKey;
  }

  private List<Pair<SprintParameter, ConflictsParameter>> getDescriptionParametersByKey(String descriptionKey) {
    // Only the move, add and remove keys are expected here; any other key throws.
    switch (descriptionKey) {
      case "s.ext.gen.agile.effect.sprint.description.move":
        return Arrays.asList(Pair.of(myFromParameter, myFromConflictsParameter), Pair.of(myToParameter, myConflictsParameter));
      case "s.ext.gen.agile.effect.sprint.description.add":
        return Collections.singletonList(Pair.of(myToParameter, myConflictsParameter));
      case "s.ext.gen.agile.effect.sprint.description.remove":
        return Collections.singletonList(Pair.of(myFromParameter, myFromConflictsParameter));
    }
    throw new IllegalArgumentException("should not happen");
  }


  @Override
  protected I18nText describeEffect(ResolvedParameters rp) {
    Sprint to = rp.get(myToParameter);
    // Reads the from parameter as stored, without the open-sprint fallback that resolve uses.
    Sprint from = rp.get(myFromParameter);
    List<Object> conflicts = rp.get(myConflictsParameter);
    String conflictsText = myConflictsParameter.describeConflicts(conflicts, myToParameter);
    String descriptionI18nKey;
    // The key follows which sprints are set: neither gives empty, only the source gives remove,
    // only the target gives add, and both give move; target conflicts add the .conflict suffix.
    if (to == null && from == null) {
      descriptionI18nKey = conflictsText == null ? "s.ext.gen.agile.effect.sprint.description.empty" : "s.ext.gen.agile.effect.sprint.description.empty.conflict";
    } else if (to == null) {
      descriptionI18nKey = conflictsText == null ? "s.ext.gen.agile.effect.sprint.description.remove" : "s.ext.gen.agile.effect.sprint.description.remove.conflict";
    } else if (from == null) {
      descriptionI18nKey = conflictsText == null ? "s.ext.gen.agile.effect.sprint.description.add" : "s.ext.gen.agile.effect.sprint.description.add.conflict";
    } else {
      descriptionI18nKey = conflictsText == null ? "s.ext.gen.agile.effect.sprint.description.move" : "s.ext.gen.agile.effect.sprint.description.move.conflict";
    }
    // A sprint's description is passed only when that sprint is set, and the conflicts text comes
    // last.
    return new I18nText(descriptionI18nKey,
        myProviderHelper.packParameters(
            myIssueParameter.getIssueKey(rp),
            from == null ? null : rp.describe(myFromParameter),
            to == null ? null : rp.describe(myToParameter),
            conflictsText
        ));
  }

  @Override
  protected I18nText describeSuccess(ResolvedParameters rp) {
    String to, from;
    // to ends up describing the target and from the source; with no target, the source description
    // takes its place, so the remove message names the sprint that was left.
    to = from = rp.describe(myToParameter);
    from = rp.describe(myFromParameter);
    String messageKey = "s.ext.gen.agile.effect.sprint.move";
    if(to == null) {
      messageKey = "s.ext.gen.agile.effect.sprint.remove";
      to = from;
    } else if(from == null) {
      messageKey = "s.ext.gen.agile.effect.sprint.add";
    }
    return new I18nText(messageKey,
        myProviderHelper.packParameters(
            myIssueParameter.getIssueKey(rp),
            to
        ));
  }

  @Override
  @NotNull
  public List<StoredEffect> optimize(@NotNull List<StoredEffect> effects) {
    return myProviderHelper.optimizeGrouped(effects, Collections.singletonList(myIssueParameter),
        list -> {
          // Effects are grouped by issue only, and within a group the last effect wins.
          if (list.isEmpty()) {
            return null;
          }
          StoredEffect finalEffect = list.get(list.size() - 1);
          if (list.size() == 1) {
            return finalEffect;
          }
          // The helper gathers conflict lists from the group's values under the from and to keys.
          // If both lists are null, the last effect is kept as is; otherwise it is copied with the
          // lists set under fromConflicts and conflicts.
          List<Object> conflictsFrom = myProviderHelper.getConflictsList(list, FROM_SPRINT_PARAMETER_KEY);
          List<Object> conflictsTo = myProviderHelper.getConflictsList(list, TO_SPRINT_PARAMETER_KEY);
          if (conflictsFrom == null && conflictsTo == null) {
            return finalEffect;
          }
          return new StoredEffect.Builder(finalEffect).setParameter(FROM_CONFLICT_PARAMETER_KEY, conflictsFrom).setParameter("conflicts", conflictsTo).build();
        }
    );
  }

  @Nullable
  private Sprint getFrom(@NotNull ResolvedParameters rp) {
    // An explicit source wins; otherwise the source is the issue's open sprint, or null when no
    // issue is resolved.
    Sprint fromParameter = rp.get(myFromParameter);
    if (fromParameter != null) {
      return fromParameter;
    }
    Issue issue = rp.get(myIssueParameter);
    if (issue == null) {
      return null;
    }
    return getOpenSprint(issue, mySprintField.get());
  }

  private Sprint getOpenSprint(@NotNull Issue issue, @NotNull CustomField sprintField) {
    // Converts the sprint field's value for the issue and returns the first sprint that is not
    // closed, in the wrapper's order; returns null when all sprints are closed or there are none.
    Collection<Sprint> sprints = myGreenHopperIntegration.getSprintServicesWrapper().convertSprints(sprintField.getValue(issue));
    for (Sprint sprint : sprints) {
      if (!sprint.isClosed()) {
        return sprint;
      }
    }
    return null;
  }
}
