package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Version fields for the generators that group by them or move issues between their values: the system affected and
 * fix versions and the version custom fields, read from an issue and written into an issue update.
 */
public class VersionSupport {
  private VersionSupport() {}

  public static final BiConsumer<IssueInputParameters, Collection<Version>> AFFECTED_VERSIONS_SETTER =
    (iip, versions) -> iip.setAffectedVersionIds(toIds(versions).toArray(new Long[0]));

  public static final BiConsumer<IssueInputParameters, Collection<Version>> FIX_VERSIONS_SETTER =
    (iip, versions) -> iip.setFixVersionIds(toIds(versions).toArray(new Long[0]));

  /** The versions that a version custom field holds for an issue (none for a field of another type). */
  public static final Function<CustomField, Function<Issue, Collection<Version>>> CUSTOM_FIELD_GETTER_FACTORY = field ->
    isVersionType(field) ? CustomFieldAccessors.versionsAccessor(field, (VersionCFType) field.getCustomFieldType()) : issue -> Collections.emptyList();

  /** The versions that the custom field holds for the issue; none without a field. */
  @NotNull
  public static Collection<Version> getIssueVersions(@NotNull Issue issue, @Nullable CustomField field) {
    if (field == null) return Collections.emptyList();
    Collection<Version> versions = CUSTOM_FIELD_GETTER_FACTORY.apply(field).apply(issue);
    // The accessor may give null; it is turned into an empty collection.
    return versions == null ? Collections.emptyList() : versions;
  }

  /** Writes the versions into a version custom field by id; no versions clear it. */
  public static final Function<String, BiConsumer<IssueInputParameters, Collection<Version>>> CUSTOM_FIELD_SETTER_FACTORY = fieldId ->
    (iip, versions) -> {
      // Null or no versions write a single null value, which clears the field.
      if (versions == null || versions.isEmpty()) {
        iip.addCustomFieldValue(fieldId, (String) null);
      } else {
        // One string id per version, in the collection's order.
        iip.addCustomFieldValue(fieldId, toIds(versions).stream().map(String::valueOf).toArray(String[]::new));
      }
    };

  public static boolean isVersionType(@Nullable Field field) {
    return field instanceof CustomField && ((CustomField) field).getCustomFieldType() instanceof VersionCFType;
  }

  public static boolean isMultiple(@NotNull CustomField field) {
    // isVersionType runs first, so the cast holds; any other field is not multiple.
    return isVersionType(field) && ((VersionCFType) field.getCustomFieldType()).isMultiple();
  }

  /** The versions of the project that have the name. */
  @NotNull
  public static Collection<Version> findVersions(@Nullable String name, @Nullable Long projectId) {
    List<Version> result = new ArrayList<>();
    // A null name or project gives an empty list. getVersionsByName spans all projects, so the
    // result is filtered to the one asked for.
    if (name != null && projectId != null) {
      for (Version version : versionManager().getVersionsByName(name)) {
        // projectId.equals copes with a version whose project id is null.
        if (projectId.equals(version.getProjectId())) {
          result.add(version);
        }
      }
    }
    return result;
  }

  @NotNull
  public static Collection<Long> toIds(@Nullable Collection<Version> versions) {
    List<Long> ids = new ArrayList<>();
    if (versions != null) {
      for (Version version : versions) {
        if (version != null && version.getId() != null) {
          ids.add(version.getId());
        }
      }
    }
    return ids;
  }

  /** The versions of the ids that still exist. */
  @NotNull
  public static Collection<Version> toVersions(@Nullable Collection<Long> ids) {
    List<Version> versions = new ArrayList<>();
    if (ids != null) {
      VersionManager manager = versionManager();
      for (Long id : ids) {
        // Null ids and ids of versions no longer present are skipped; the order of the rest is
        // kept.
        Version version = id == null ? null : manager.getVersion(id);
        if (version != null) {
          versions.add(version);
        }
      }
    }
    return versions;
  }

  private static VersionManager versionManager() {
    // Fails with a NullPointerException saying "no version manager" when the component cannot be
    // found.
    return Objects.requireNonNull(ComponentAccessor.getComponent(VersionManager.class), "no version manager");
  }
}
