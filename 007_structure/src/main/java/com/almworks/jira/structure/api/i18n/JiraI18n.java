package com.almworks.jira.structure.api.i18n;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link I18n} backed by the host's i18n helper for a locale.
 */
public class JiraI18n implements I18n {
  private final I18nHelper myHelper;
  private final Locale myLocale;
  private final ApplicationUser myUser;

  /**
   * Private, so a user is attached only through create, which also picks the helper for the
   * locale.
   */
  private JiraI18n(@NotNull I18nHelper helper, @NotNull Locale locale, @Nullable ApplicationUser user) {
    myHelper = helper;
    myLocale = locale;
    myUser = user;
  }

  /** Texts of the given helper, in its locale. */
  public JiraI18n(@NotNull I18nHelper helper) {
    // The user stays null, since a bare helper does not say whose texts these are.
    this(helper, helper.getLocale(), null);
  }

  /**
   * Texts in the given locale (the host's default locale if null), for the given user.
   */
  @NotNull
  public static JiraI18n create(@Nullable Locale locale, @Nullable ApplicationUser user) {
    // Falls back to the JVM default locale, so the helper factory is never asked for a null
    // locale.
    Locale effective = locale != null ? locale : Locale.getDefault();
    return new JiraI18n(ComponentAccessor.getI18nHelperFactory().getInstance(effective), effective, user);
  }

  /**
   * Texts in the locale of the user on whose behalf the code runs ({@link StructureAuth#getUser()}).
   */
  @NotNull
  public static JiraI18n forCurrentUser() {
    JiraAuthenticationContext context = ComponentAccessor.getJiraAuthenticationContext();
    // A missing context leaves the locale null, and create then uses the default locale.
    Locale locale = context == null ? null : context.getLocale();
    return create(locale, StructureAuth.getUser());
  }

  @Nullable
  public ApplicationUser getUser() {
    return myUser;
  }

  @NotNull
  @Override
  public String getText(@NotNull String key, Object... arguments) {
    // A null or empty argument array uses the one-argument lookup.
    String text = arguments == null || arguments.length == 0 ? myHelper.getText(key) : myHelper.getText(key, arguments);
    // A key with no text comes back as the key itself, so callers never get null.
    return text == null ? key : text;
  }

  @NotNull
  @Override
  public Locale getLocale() {
    return myLocale;
  }

  /**
   * The provider component: texts for the current user.
   */
  public static class Provider implements I18nProvider {
    @NotNull
    @Override
    public I18n forCurrentUser() {
      // Resolves the user on every call, so one provider instance serves all users.
      return JiraI18n.forCurrentUser();
    }
  }
}
