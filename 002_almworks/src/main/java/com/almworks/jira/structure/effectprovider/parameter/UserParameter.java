/*
 * Turns a stored user key into a Jira user through the item resolver, and renders the user for
 * display. A missing or empty key resolves to a null user, not an error. A key the resolver cannot
 * map yields an error that names the key. When no user was resolved, describe falls back to the
 * raw stored key.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.effector.I18nTextUnresolved;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.user.ApplicationUser;

public class UserParameter extends AbstractParameter<ApplicationUser> {
  private final ItemResolver myItemResolver;

  public UserParameter(ItemResolver itemResolver, String key) {
    super(key);
    myItemResolver = itemResolver;
  }

  @Override
  public Response<ApplicationUser> resolve(StoredEffect effect) {
    String userKey = getSingleParameter(effect);
    // An empty key is a valid null value, so a user-typed parameter can hold "no user" without
    // failing.
    if (userKey == null || userKey.isEmpty()) {
      return Response.value(null);
    }
    ApplicationUser user = myItemResolver.resolveItem(CoreIdentities.user(userKey), ApplicationUser.class);
    if (user == null) {
      return Response.error("s.ext.effect.error.no-user", userKey);
    }
    return Response.value(user);
  }

  @Override
  public String describe(ApplicationUser value, StoredEffect effect, ResolvedParameters rp) {
    if (value == null) {
      // An empty stored key is non-null, so it still goes through anonymize; null comes back only
      // when getSingleParameter returns null.
      String paramValue = getSingleParameter(effect);
      return paramValue == null ? null : I18nTextUnresolved.anonymize(paramValue);
    } else {
      return I18nTextUnresolved.anonymize(value);
    }
  }
}
