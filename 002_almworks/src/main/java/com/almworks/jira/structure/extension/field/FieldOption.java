/*
 * Immutable ID-and-label value for one selectable field option, built either from plain strings or
 * from platform objects such as issue constants, options, sprints and teams. Every convenience
 * constructor ends in the five-argument one, and options sort by label.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.structure.commons.agile.Sprint;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.almworks.structure.commons.tempo.TempoTeam;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.project.ProjectConstant;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldOption implements Comparable<FieldOption> {
  @NotNull public final String id;
  @NotNull public final String label;
  @NotNull public final String iconUrl;
  @NotNull public final String metadata;
  @NotNull public final String html;

  /**
   * Parameter order is id, label, iconUrl, html, metadata, which differs from the field
   * declaration order; each value passes through TypeUtils.nn before it is stored.
   */
  public FieldOption(String id, String label, String iconUrl, String html, String metadata) {
    this.id = TypeUtils.nn(id);
    this.label = TypeUtils.nn(label);
    this.iconUrl = TypeUtils.nn(iconUrl);
    this.metadata = TypeUtils.nn(metadata);
    this.html = TypeUtils.nn(html);
  }

  public FieldOption(String id, String label, String iconUrl) {
    this(id, label, iconUrl, null, null);
  }

  public FieldOption(String id, String label) {
    this(id, label, null);
  }

  /**
   * Uses the label as the ID as well.
   */
  public FieldOption(String label) {
    this(label, label);
  }

  @SuppressWarnings({"ConstantConditions"})
  public FieldOption(IssueConstant constant) {
    this(constant.getId(), constant.getName(), constant.getIconUrl());
  }

  public FieldOption(ProjectConstant constant) {
    // A null ID becomes an empty string, not the text "null".
    this(Objects.toString(constant.getId(), ""), constant.getName());
  }

  public FieldOption(Option option) {
    this(Objects.toString(option.getOptionId(), ""), option.getValue());
  }

  public FieldOption(PortfolioIntegration.Team team) {
    this(team.getId().toString(), team.getTitle());
  }

  public FieldOption(Sprint sprint, @Nullable String boardName) {
    // Metadata is a JSON object with board (empty when boardName is null) and state, lower-cased
    // with Locale.US so the result doesn't depend on the default locale.
    this(Objects.toString(sprint.getSprintId(), ""), sprint.getName(), null, null,
      StructureUtil.toJson(ImmutableMap.of("board", boardName == null ? "" : boardName, "state", sprint.getState().toString().toLowerCase(Locale.US))));
  }

  public FieldOption(TempoTeam tempoTeam) {
    this(Objects.toString(tempoTeam.getId(), ""), tempoTeam.getName());
  }

  /**
   * Orders by label alone, using case-sensitive String ordering, so options with equal labels
   * compare as 0 even when their IDs differ.
   */
  @Override
  public int compareTo(@NotNull FieldOption that) {
    return label.compareTo(that.label);
  }
}
