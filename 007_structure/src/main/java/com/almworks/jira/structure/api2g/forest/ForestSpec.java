package com.almworks.jira.structure.api2g.forest;

import com.atlassian.annotations.PublicApi;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a forest to be shown. Only the query form is used so far.
 */
@PublicApi
@Immutable
public final class ForestSpec {
  /**
   * Never instantiated. Only the nested SQuery is used.
   */
  private ForestSpec() {}

  /**
   * A forest made by a query of the given type (for example, JQL or S-JQL).
   */
  @Immutable
  public static final class SQuery {
    @NotNull private final String myType;
    @NotNull private final String myQuery;

    public SQuery(@NotNull String type, @NotNull String query) {
      myType = type;
      myQuery = query;
    }

    @NotNull
    public String getType() {
      return myType;
    }

    @NotNull
    public String getQuery() {
      return myQuery;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SQuery)) return false;
      SQuery that = (SQuery) o;
      // Both parts are compared as exact strings, case included.
      return myType.equals(that.myType) && myQuery.equals(that.myQuery);
    }

    @Override
    public int hashCode() {
      // Uses the same fields as equals.
      return 31 * myType.hashCode() + myQuery.hashCode();
    }

    @Override
    public String toString() {
      // Type and query joined by a colon, for example "jql:project = X".
      return myType + ":" + myQuery;
    }
  }
}
