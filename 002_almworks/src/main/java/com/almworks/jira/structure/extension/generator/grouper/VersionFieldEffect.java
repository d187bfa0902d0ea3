package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.VersionSupport;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a version field of one issue (the system affected or fix versions, or a version custom field): the value
 * function gives the versions from the issue as it is when the effect runs (a restoring effect gives back the
 * versions an earlier effect replaced). A single-version field takes at most one; an update that the host does not
 * take as given is blocked.
 */
class VersionFieldEffect extends UpdateIssueEffect {
  /**
   * Text keys for the explanation; a restoring effect uses the second one, with the same arguments
   * (field name, issue key).
   */
  static final String EFFECT_EXPLANATION = "s.ext.gen.grouper.issuefield.effect.version";
  static final String RESTORE_EXPLANATION = "s.ext.gen.grouper.issuefield.effect.version.restore";

  private final FieldManager myFieldManager;
  private final String myFieldId;
  private final boolean myMultiple;
  private final Function<Issue, Collection<Version>> myGetter;
  private final BiConsumer<IssueInputParameters, Collection<Version>> mySetter;
  private final BiFunction<Issue, Field, Collection<Version>> myValueFunction;
  private final boolean myRestore;
  /**
   * Set by updateIssueParameters and read by validateResult in the same apply, so validateResult
   * always compares against the value of the latest call.
   */
  private Collection<Version> myValue;

  public VersionFieldEffect(ItemResolver itemResolver, IssueService issueService, FieldManager fieldManager, long issueId,
    @NotNull String fieldId, boolean multiple, @NotNull Function<Issue, Collection<Version>> getter,
    @NotNull BiConsumer<IssueInputParameters, Collection<Version>> setter,
    @NotNull BiFunction<Issue, Field, Collection<Version>> valueFunction)
  {
    this(itemResolver, issueService, fieldManager, issueId, fieldId, multiple, getter, setter, valueFunction, false);
  }

  public VersionFieldEffect(ItemResolver itemResolver, IssueService issueService, FieldManager fieldManager, long issueId,
    @NotNull String fieldId, boolean multiple, @NotNull Function<Issue, Collection<Version>> getter,
    @NotNull BiConsumer<IssueInputParameters, Collection<Version>> setter,
    @NotNull BiFunction<Issue, Field, Collection<Version>> valueFunction, boolean restore)
  {
    super(itemResolver, issueService, issueId);
    myFieldManager = fieldManager;
    myFieldId = fieldId;
    myMultiple = multiple;
    myGetter = getter;
    mySetter = setter;
    myValueFunction = valueFunction;
    myRestore = restore;
  }

  @Override
  protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
    // The field is looked up by id on every apply; a field that no longer exists blocks the
    // effect.
    Field field = myFieldManager.getField(myFieldId);
    if (field == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-field"));
      return null;
    }
    // The value is worked out from the issue as it is now, not when the effect was made.
    Collection<Version> value = myValueFunction.apply(issue, field);
    // Only more than one version is refused for a single-version field, e.g. two versions; null or
    // empty passes to the setter.
    if (!myMultiple && value != null && value.size() > 1) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.version.single", field.getName(), issue.getKey()));
      return null;
    }
    // Kept so validateResult can check what the host would actually store.
    myValue = value;
    mySetter.accept(iip, value);
    return StructureUtil.getTextInCurrentUserLocale(myRestore ? RESTORE_EXPLANATION : EFFECT_EXPLANATION, field.getName(), issue.getKey());
  }

  @Override
  protected boolean validateResult(@NotNull Issue issue, @NotNull IssueService.UpdateValidationResult vr, @NotNull StructureGenerator.EffectContext context) {
    // the versions the issue would have after the update must be the ones asked for
    if (!new HashSet<>(VersionSupport.toIds(myGetter.apply(vr.getIssue()))).equals(new HashSet<>(VersionSupport.toIds(myValue)))) {
      // The message names the field by its id and the issue by its key.
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-value",
        myFieldId, issue.getKey()));
      return false;
    }
    return true;
  }
}
