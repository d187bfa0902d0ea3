package com.almworks.jira.structure.expr;

import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Function description with its text under an i18n key.
 */
public class ExprFunctionInfoBean implements ExprFunctionInfo {
  @NotNull
  private final String myName;
  @NotNull
  private final String myDescriptionKey;
  @Nullable
  private final String myDocumentationUrl;
  private final boolean myHidden;

  /**
   * Keeps the arguments as given; nothing is checked here, so a hidden function still has a name
   * and a key.
   */
  public ExprFunctionInfoBean(@NotNull String name, @NotNull String descriptionKey, @Nullable String documentationUrl, boolean hidden) {
    myName = name;
    myDescriptionKey = descriptionKey;
    myDocumentationUrl = documentationUrl;
    myHidden = hidden;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @Nullable
  @Override
  public String getDescription(I18nHelper i18n) {
    // Null instead of the key means callers show no description rather than the raw key; a
    // translation that is word for word its own key also counts as missing.
    String text = i18n.getText(myDescriptionKey);
    // A helper that knows no text for the key gives the key back.
    return myDescriptionKey.equals(text) ? null : text;
  }

  @Nullable
  @Override
  public String getDocumentationUrl() {
    return myDocumentationUrl;
  }

  @Override
  public boolean isHidden() {
    return myHidden;
  }

  @Override
  public String toString() {
    return myName;
  }
}
