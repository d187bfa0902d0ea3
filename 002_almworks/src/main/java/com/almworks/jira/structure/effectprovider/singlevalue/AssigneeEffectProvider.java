/*
 * Edits an issue's assignee as a single-value effect. The "assignee" parameter is resolved to a
 * user by UserParameter, and the current assignee is read straight from the issue. Two users are
 * compared by key. The issue input is written with the user's name, and the stored effect comes
 * from CoreEffects.assignIssue. Descriptions and conflict values pass through I18nTextUnresolved,
 * so user references are resolved with the same item resolver the parameter uses.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.I18nTextUnresolved;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.UserParameter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssigneeEffectProvider extends SingleValueEffectProvider<ApplicationUser> {
  /**
   * Registered through addParameter in the constructor, so the base class knows about the
   * "assignee" key as well as holding it here.
   */
  private final EffectProviderParameter<ApplicationUser> myAssigneeParameter;

  public AssigneeEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.field("assignee"));
    myAssigneeParameter = addParameter(new UserParameter(providerHelper.getItemResolver(), "assignee"));
  }

  @Override
  protected EffectProviderParameter<ApplicationUser> getValueParameter() {
    return myAssigneeParameter;
  }

  @Override
  protected ApplicationUser getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return issue.getAssignee();
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable ApplicationUser value,
    @NotNull ResolvedParameters rp)
  {
    // The issue input gets the user name from StructureUtil, while isEqualToOldValue compares by
    // user key.
    iip.setAssigneeId(StructureUtil.getUserName(value));
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable ApplicationUser value,
    @NotNull ResolvedParameters rp)
  {
    return CoreEffects.assignIssue(issue, value);
  }

  @Override
  protected boolean isEqualToOldValue(ApplicationUser value, ApplicationUser oldValue, ResolvedParameters rp) {
    // Two different ApplicationUser instances with the same key count as equal, so they are not
    // treated as a change.
    return myProviderHelper.valuesEqualByKey(value, oldValue, ApplicationUser::getKey);
  }

  @Override
  protected String formatConflictValue(String value) {
    // Conflict values arrive as plain strings and are turned into displayable user text through
    // the item resolver.
    return I18nTextUnresolved.resolveUserParameter(myProviderHelper.getItemResolver(), value);
  }

  @Override
  protected I18nText describeEffect(ResolvedParameters rp) {
    // The base description is wrapped so the user values it mentions are resolved through the item
    // resolver; describeSuccess below does the same.
    return I18nTextUnresolved.toUnresolved(myProviderHelper.getItemResolver(), super.describeEffect(rp));
  }

  @Override
  protected I18nText describeSuccess(ResolvedParameters rp) {
    return I18nTextUnresolved.toUnresolved(myProviderHelper.getItemResolver(), super.describeSuccess(rp));
  }
}
