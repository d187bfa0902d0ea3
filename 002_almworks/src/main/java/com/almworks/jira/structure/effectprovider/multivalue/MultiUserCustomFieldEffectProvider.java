/*
 * Adapts the generic multi-value effect provider to multi-user custom fields, with user keys as
 * stored keys and ApplicationUser objects as values. Keys from effect parameters resolve to users
 * through the UserManager, and the issue's current users come from a custom field accessor. When
 * the effect is built, keysToEffect replaces the keys with user names before the base class writes
 * the issue update. Text shown to people goes through I18nTextUnresolved: valueToString anonymizes
 * each user, and describe converts the base description with the item resolver.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.I18nTextUnresolved;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.MultiValueEffectProvider;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Effect provider for multi user custom field.
 */
public class MultiUserCustomFieldEffectProvider extends MultiValueEffectProvider<String, ApplicationUser> {

  private final UserManager myUserManager;

  public MultiUserCustomFieldEffectProvider(EffectProviderHelper providerHelper, UserManager userManager) {
    // Limits the provider to multi-user custom fields, which the cast in getIssueValue depends on.
    super(providerHelper, providerHelper.customField(MultiUserCFType.class), "s.ext.effect.error.no-user");
    myUserManager = userManager;
  }

  public static StoredEffect moveEffect(Issue issue, CustomField customField,
    ApplicationUser from, ApplicationUser to)
  {
    // Effects store user keys rather than names; a null user passes through as a null key.
    return moveEffect("com.almworks.jira.structure:multi-user-custom-field-effect-provider", issue, customField,
      (from == null) ? null : from.getKey(),
      (to == null) ? null : to.getKey());
  }

  @Override
  @NotNull
  protected List<String> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String key) {
    return StructureUtil.getMultiParameter(parameters, key);
  }

  @Override
  @NotNull
  protected Collection<ApplicationUser> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    Collection<ApplicationUser> users = CustomFieldAccessors
      .usersAccessor(customField, (MultiUserCFType) customField.getCustomFieldType()).la(issue);
    // An unset field yields an empty list, so callers never receive null.
    return users == null ? Collections.emptyList() : users;
  }

  @Override
  @Nullable
  protected ApplicationUser keyToValue(@NotNull String key) {
    // Returns null when no user has this key.
    return myUserManager.getUserByKey(key);
  }

  @Override
  protected @NotNull String valueToKey(@NotNull ApplicationUser value) {
    return value.getKey();
  }

  @Override
  protected @NotNull String valueToString(@NotNull ApplicationUser value) {
    return I18nTextUnresolved.anonymize(value);
  }

  @Override
  protected @NotNull String describeUnknownValue(@NotNull String key) {
    // The key is left out of the message, so every unresolved user is shown with the same generic
    // text.
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.field.user-unknown");
  }

  @Override
  protected String describeConflictValue(@NotNull String key) {
    // Resolves the key again so a conflict names the user by display name, falling back to the
    // generic unknown-user text when the key does not resolve.
    ApplicationUser user = keyToValue(key);
    return user == null ? describeUnknownValue(key) : user.getDisplayName();
  }

  @Override
  @NotNull
  protected Response<Effect> keysToEffect(@NotNull Set<String> keys, @NotNull Collection<ApplicationUser> newValues,
    @NotNull Issue issue, @NotNull Field field, @NotNull ResolvedParameters rp)
  {
    // the issue update is given user names, not user keys
    Set<String> userNames = newValues.stream()
      .map(ApplicationUser::getName)
      .collect(Collectors.toCollection(LinkedHashSet::new));
    // The LinkedHashSet keeps the order of newValues and drops duplicate names; the keys argument
    // received here is not passed on.
    return super.keysToEffect(userNames, newValues, issue, field, rp);
  }

  @Override
  @Nullable
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<ApplicationUser> newValues,
    @NotNull Collection<ApplicationUser> oldValues, @NotNull ResolvedParameters rp)
  {
    // User values need no extra checks, so validation always passes.
    return null;
  }

  @Override
  protected I18nText describe(ResolvedParameters rp, String purpose) {
    // Converts the base description with the provider's item resolver before returning it.
    return I18nTextUnresolved.toUnresolved(myProviderHelper.getItemResolver(), super.describe(rp, purpose));
  }
}
