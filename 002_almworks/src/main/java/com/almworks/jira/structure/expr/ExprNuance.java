package com.almworks.jira.structure.expr;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a tag or fingerprint attributed to an expression, that represents that expression's dependence on some data that may invalidate a cached result of this expression.
 */
public interface ExprNuance {
  /**
   * @return set of things besides function semantics themselves that a cached result of an expression depends on.
   */
  @NotNull Set<Dependency> getExtraDependencies();

  /**
   * Each constant names an input that, when it changes, makes a cached result stale.
   */
  enum Dependency {
    /**
     * Represents dependency on the moment the expression is executed.
     */
    CURRENT_TIME,
    /**
     * Represents dependency on locale that's set in user options
     */
    USER_LOCALE,
    /**
     * Represents dependency on timezone that's set in user options
     */
    USER_TIMEZONE,
    /**
     * Represents dependency on the current user
     */
    USER,
    /**
     * Represents dependency on external content.
     */
    EXTERNAL_CONTENT
  }
}
