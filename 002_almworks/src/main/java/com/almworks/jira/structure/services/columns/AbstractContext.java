/*
 * Holds per-request state for computing column attributes: the user and i18n helper read once from
 * the authentication context, a normalized base URL, and a map of keyed objects. Callers store
 * objects through putObject, which refuses keys that ColumnContextKeys marks read-only. Subclasses
 * use friendlyPutObject to skip that check. Storing null removes the key, so getObject returns
 * null both for keys never set and for keys cleared.
 */
package com.almworks.jira.structure.services.columns;

import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api.column.ColumnContextKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContext implements AttributeContext {
  private final ApplicationUser myUser;
  private final I18nHelper myI18nHelper;
  private final String myBaseUrl;
  private final Map<Object, Object> myUserObjects = new HashMap<>();

  protected AbstractContext(@NotNull JiraAuthenticationContext authContext, @NotNull ApplicationProperties appProperties) {
    myUser = authContext.getUser();
    myI18nHelper = authContext.getI18nHelper();
    // A missing or empty setting becomes an empty string. A value ending in one slash loses that
    // slash, so paths that start with "/" can be appended without doubling it.
    String baseUrl = appProperties.getString("jira.baseurl");
    if (StringUtils.isEmpty(baseUrl))
      baseUrl = "";
    else if (baseUrl.endsWith("/"))
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    myBaseUrl = baseUrl;
  }

  @Nullable
  @Override
  public final ApplicationUser getUser() {
    return myUser;
  }

  @NotNull
  @Override
  public final I18nHelper getI18nHelper() {
    return myI18nHelper;
  }

  @NotNull
  @Override
  public final Locale getLocale() {
    return myI18nHelper.getLocale();
  }

  @NotNull
  @Override
  public String getBaseUrl() {
    return myBaseUrl;
  }

  @Override
  public final void putObject(@NotNull Object key, @Nullable Object value) {
    if (ColumnContextKeys.isReadOnly(key))
      throw new IllegalArgumentException("key " + key + " is read-only");
    friendlyPutObject(key, value);
  }

  /**
   * Skips the read-only key check, so subclasses can set keys that outside callers cannot.
   */
  protected final void friendlyPutObject(@NotNull Object key, @Nullable Object value) {
    if (value != null)
      myUserObjects.put(key, value);
    else
      myUserObjects.remove(key);
  }

  @Nullable
  @Override
  public final <T> T getObject(@NotNull Object key) {
    // The cast is unchecked, so a stored value of the wrong type fails with ClassCastException
    // where the caller uses the result, not here.
    return (T) myUserObjects.get(key);
  }
}
