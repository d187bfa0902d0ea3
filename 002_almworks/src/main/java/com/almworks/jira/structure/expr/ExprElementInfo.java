package com.almworks.jira.structure.expr;

import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the formula editor shows about a function or an aggregation.
 */
public interface ExprElementInfo {
  @NotNull
  String getName();

  /**
   * @return the description in the language of the given helper, or null if there is none
   */
  @Nullable
  String getDescription(I18nHelper i18n);

  /**
   * Null when there is no documentation link.
   */
  @Nullable
  String getDocumentationUrl();
}
