/*
 * Holds per-load context for attribute computation: the user, localization, time zone, base URL,
 * load timestamps and a map of caller-supplied objects. The user is fixed at construction, by
 * default the user from StructureAuth at that moment. The localization helpers, base URL and time
 * zone manager are resolved lazily on first use and then reused. Writes through putObject refuse
 * the export keys listed as read-only, while subclasses can set them through friendlyPutObject.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContext implements AttributeContext {
  /**
   * Export view and spreadsheet keys that outside callers may not overwrite through putObject.
   */
  private static final Set<Object> READ_ONLY_KEYS =
    ImmutableSet.of(ExportContextKeys.Export.VIEW_SPECIFICATION, ExportContextKeys.Excel.POI_WORKBOOK,
      ExportContextKeys.Excel.POI_HELPER, ExportContextKeys.Excel.POI_SHEET, ExportContextKeys.Excel.POI_ROWNUM,
      ExportContextKeys.Excel.POI_ROW, ExportContextKeys.Excel.POI_COLUMN, ExportContextKeys.Excel.POI_CELL);

  private final ApplicationUser myUser;
  private final StrongLazyReference<I18nHelper> myI18nHelper;
  private final StrongLazyReference<String> myBaseUrl;
  private final StrongLazyReference<TimeZoneManager> myTimeZoneManager;
  private final StrongLazyReference<JiraI18n> myI18n;
  /**
   * Storing null removes a key, so the map never holds null values.
   */
  private final Map<Object, Object> myUserObjects = new HashMap<>();

  /**
   * Captured once when the context is built, so every attribute in one load sees the same
   * timestamps.
   */
  protected final long myNow = System.currentTimeMillis();
  protected final long myNanos = System.nanoTime();

  protected AbstractContext() {
    this(StructureAuth.getUser());
  }

  protected AbstractContext(ApplicationUser user) {
    myUser = user;
    myI18nHelper = StrongLazyReference.create(() -> ComponentAccessor.getI18nHelperFactory().getInstance(myUser));
    // A null or empty property yields "". A value ending in "/" loses exactly one trailing slash,
    // so "x/" becomes "x" and "x//" becomes "x/".
    myBaseUrl = StrongLazyReference.create(() -> {
      String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
      if (StringUtils.isEmpty(baseUrl)) {
        baseUrl = "";
      } else if (baseUrl.endsWith("/")) {
        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
      }
      return baseUrl;
    });
    myTimeZoneManager = StrongLazyReference.create(() -> ComponentAccessor.getComponent(TimeZoneManager.class));
    // Built on the lazily resolved I18nHelper, so both share the same user-specific helper
    // instance.
    myI18n = StrongLazyReference.create(() -> new JiraI18n(myI18nHelper.get()));
  }

  @Nullable
  @Override
  public ApplicationUser getUser() {
    return myUser;
  }

  @NotNull
  @SuppressWarnings("deprecation")
  public final I18n getI18n() {
    return myI18n.get();
  }

  @NotNull
  @Override
  public I18nHelper getI18nHelper() {
    return myI18nHelper.get();
  }

  @Override
  @NotNull
  public Locale getLocale() {
    return myI18nHelper.get().getLocale();
  }

  @Override
  @NotNull
  public TimeZone getTimeZone() {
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

  /**
   * Rejects read-only keys with IllegalArgumentException; other keys behave like
   * friendlyPutObject.
   */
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

  /**
   * Skips the read-only check, so subclasses can set the export keys that outside callers may not.
   */
  protected final void friendlyPutObject(@NotNull Object key, @Nullable Object value) {
    if (value != null) {
      myUserObjects.put(key, value);
    } else {
      myUserObjects.remove(key);
    }
  }

  /**
   * The cast is unchecked: a wrong expected type fails with ClassCastException at the caller's
   * assignment, not here.
   */
  @Nullable
  public final <T> T getObject(@NotNull Object key) {
    // noinspection unchecked
    return (T) myUserObjects.get(key);
  }
}
