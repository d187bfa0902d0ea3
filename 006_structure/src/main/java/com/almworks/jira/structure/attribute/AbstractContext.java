/*
 * Base for attribute contexts that carry a user and lazily built per-user values: i18n helper,
 * locale, time zone and base URL, plus a map of objects that callers attach by key. Each lazy
 * value is computed on first use and then kept for the life of the context. The load time is
 * captured once at construction, both as wall-clock millis and as nanos. putObject refuses a fixed
 * set of export keys, which only friendlyPutObject, open to subclasses, can set.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.export.ExportContextKeys;
import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContext implements AttributeContext {
  /**
   * Export and Excel keys that putObject rejects with IllegalArgumentException.
   */
  private static final Set<Object> READ_ONLY_KEYS = ImmutableSet.of(
    ExportContextKeys.Export.VIEW_SPECIFICATION,
    ExportContextKeys.Excel.POI_WORKBOOK, ExportContextKeys.Excel.POI_HELPER, ExportContextKeys.Excel.POI_SHEET,
    ExportContextKeys.Excel.POI_ROWNUM, ExportContextKeys.Excel.POI_ROW, ExportContextKeys.Excel.POI_COLUMN,
    ExportContextKeys.Excel.POI_CELL
  );

  private final ApplicationUser myUser;
  private final StrongLazyReference<I18nHelper> myI18nHelper;
  private final StrongLazyReference<String> myBaseUrl;
  private final StrongLazyReference<TimeZoneManager> myTimeZoneManager;
  private final StrongLazyReference<JiraI18n> myI18n;
  private final Map<Object, Object> myUserObjects = new HashMap<>();
  /**
   * Captured once per context, so every value computed within one context sees the same "now".
   */
  protected final long myNow = System.currentTimeMillis();
  protected final long myNanos = System.nanoTime();

  protected AbstractContext() {
    // Takes the user from StructureAuth at the moment the context is created, not when values are
    // later read.
    this(StructureAuth.getUser());
  }

  protected AbstractContext(ApplicationUser user) {
    myUser = user;
    myI18nHelper = StrongLazyReference.create(() -> ComponentAccessor.getI18nHelperFactory().getInstance(myUser));
    myBaseUrl = StrongLazyReference.create(() -> {
      String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
      // A null or empty property gives "", and a value ending in '/' loses that single slash, so
      // "x/" becomes "x" while "x//" becomes "x/".
      if (StringUtils.isEmpty(baseUrl)) {
        baseUrl = "";
      } else if (baseUrl.endsWith("/")) {
        // remove trailing '/' if present
        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
      }
      return baseUrl;
    });
    myTimeZoneManager = StrongLazyReference.create(() -> ComponentAccessor.getComponent(TimeZoneManager.class));
    // Built on the same helper that getI18nHelper returns, so both use the same user locale.
    myI18n = StrongLazyReference.create(() -> new JiraI18n(myI18nHelper.get()));
  }

  @Nullable
  @Override
  public ApplicationUser getUser() {
    return myUser;
  }

  @NotNull
  public final I18n getI18n() {
    return myI18n.get();
  }

  @NotNull
  @Override
  public I18nHelper getI18nHelper() {
    return myI18nHelper.get();
  }

  @NotNull
  @Override
  public Locale getLocale() {
    return myI18nHelper.get().getLocale();
  }

  @NotNull
  @Override
  public TimeZone getTimeZone() {
    // Asked on each call rather than kept, so a changed user time zone shows up within the same
    // context.
    return myTimeZoneManager.get().getTimeZoneforUser(myUser);
  }

  public long getLoadTimeMillis() {
    return myNow;
  }

  public long getLoadTimeNanos() {
    return myNanos;
  }

  @NotNull
  @Override
  public String getBaseUrl() {
    return myBaseUrl.get();
  }

  @Override
  public final void putObject(@NotNull Object key, @Nullable Object value) {
    if (isReadOnly(key)) {
      throw new IllegalArgumentException("key " + key + " is read-only");
    }
    friendlyPutObject(key, value);
  }

  public static boolean isReadOnly(Object key) {
    return READ_ONLY_KEYS.contains(key);
  }

  protected final void friendlyPutObject(@NotNull Object key, @Nullable Object value) {
    // A null value removes the key, so getObject returns null both for a key never set and for one
    // cleared this way.
    if (value != null) {
      myUserObjects.put(key, value);
    } else {
      myUserObjects.remove(key);
    }
  }

  @Nullable
  public final <T> T getObject(@NotNull Object key) {
    // Unchecked cast: the caller chooses T, and a mismatch appears as ClassCastException only
    // where the result is used.
    return (T) myUserObjects.get(key);
  }
}
