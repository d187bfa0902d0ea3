/*
 * Typed identifiers of field types: each constant pairs a string key with the Java class of the
 * field's value, carried as the type parameter T. Equality, hashing and toString use only the key,
 * so T exists only at compile time and is never compared. The constants can therefore be checked
 * for equality against infos created elsewhere from the same key.
 */
package com.almworks.jira.structure.structurefield.internalapi;

import com.almworks.structure.commons.agile.Sprint;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Structure field types collection
 */
public class StructureFieldTypeInfo<T> {
  /**
   * Single-value types use the plain value class as T, for example LocalDate for dates and Long
   * for durations.
   */
  public static final StructureFieldTypeInfo<ApplicationUser> SINGLE_USER =
    new StructureFieldTypeInfo<>("single-user");
  public static final StructureFieldTypeInfo<LocalDate> DATE =
    new StructureFieldTypeInfo<>("single-date");
  public static final StructureFieldTypeInfo<Long> DURATION =
    new StructureFieldTypeInfo<>("single-duration");
  public static final StructureFieldTypeInfo<String> SINGLE_LINE_TEXT =
    new StructureFieldTypeInfo<>("single-line-text");
  public static final StructureFieldTypeInfo<String> MULTI_LINE_TEXT =
    new StructureFieldTypeInfo<>("multi-line-text");
  public static final StructureFieldTypeInfo<Project> PROJECT =
    new StructureFieldTypeInfo<>("single-project");
  public static final StructureFieldTypeInfo<Version> SINGLE_VERSION =
    new StructureFieldTypeInfo<>("single-version");
  public static final StructureFieldTypeInfo<IssueType> ISSUE_TYPE =
    new StructureFieldTypeInfo<>("single-issue-type");
  public static final StructureFieldTypeInfo<Resolution> RESOLUTION =
    new StructureFieldTypeInfo<>("single-resolution");
  public static final StructureFieldTypeInfo<Priority> PRIORITY =
    new StructureFieldTypeInfo<>("single-priority");
  public static final StructureFieldTypeInfo<Date> DATE_TIME =
    new StructureFieldTypeInfo<>("single-date-time");
  public static final StructureFieldTypeInfo<Double> NUMBER =
    new StructureFieldTypeInfo<>("single-number");

  /**
   * Multi-value types use a List as T; each key starts with "multi-" while single-value keys start
   * with "single-", except the two text types.
   */
  public static final StructureFieldTypeInfo<List<String>> MULTI_LABEL =
    new StructureFieldTypeInfo<>("multi-label");
  public static final StructureFieldTypeInfo<List<Version>> MULTI_VERSION =
    new StructureFieldTypeInfo<>("multi-version");
  public static final StructureFieldTypeInfo<List<ProjectComponent>> MULTI_COMPONENT =
    new StructureFieldTypeInfo<>("multi-component");
  public static final StructureFieldTypeInfo<Sprint> SINGLE_SPRINT =
      new StructureFieldTypeInfo<>("single-sprint");
  public static final StructureFieldTypeInfo<List<ApplicationUser>> MULTI_USER =
      new StructureFieldTypeInfo<>("multi-user");
  public static final StructureFieldTypeInfo<Group> SINGLE_GROUP =
      new StructureFieldTypeInfo<>("single-group");
  public static final StructureFieldTypeInfo<List<Group>> MULTI_GROUP =
      new StructureFieldTypeInfo<>("multi-group");
  public static final StructureFieldTypeInfo<Option> SINGLE_OPTION =
      new StructureFieldTypeInfo<>("single-option");
  public static final StructureFieldTypeInfo<List<Option>> MULTI_OPTION =
      new StructureFieldTypeInfo<>("multi-option");

    /**
     * The key is the only state and the sole basis for equality.
     */
    @NotNull
  private final String myKey;

  /**
   * The key is stored without any check; the shared constants each use a distinct key.
   */
  public StructureFieldTypeInfo(@NotNull String key) {
    myKey = key;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    // Comparing with getClass means that an instance of a subclass never equals an instance of
    // this class, even with the same key.
    if(o == null || getClass() != o.getClass()) {
      return false;
    }
    StructureFieldTypeInfo<?> that = (StructureFieldTypeInfo<?>) o;
    // Only the keys are compared, so two infos declared with different T but the same key are
    // equal.
    return myKey.equals(that.myKey);
  }

  @Override
  public int hashCode() {
    // The hash uses the key alone, which keeps it consistent with equals.
    return Objects.hash(myKey);
  }

  @Override
  public String toString() {
    return "StructureFieldTypeInfo{" +
      "myKey='" + myKey + '\'' +
      '}';
  }
}
