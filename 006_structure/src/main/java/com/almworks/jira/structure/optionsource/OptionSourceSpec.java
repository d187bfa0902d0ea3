/*
 * An immutable value naming which option source to build: a source key, an optional project id and
 * a map of filter values, deserialised from JSON through the annotated Jackson constructor. The
 * given filter map is stored as it is.
 */
package com.almworks.jira.structure.optionsource;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OptionSourceSpec {
  /**
   * Its source key is registered in OptionSourceService to produce NoOptionSource.
   */
  public static final OptionSourceSpec EMPTY = new OptionSourceSpec("EMPTY", null, Collections.emptyMap());

  @NotNull
  private final String mySourceKey;

  @Nullable
  private final Long myProjectId;

  @NotNull
  private final Map<String, Object> myFilters;

  @JsonCreator
  public OptionSourceSpec(@JsonProperty("sourceKey") @NotNull String sourceKey,
    @JsonProperty("projectId") @Nullable Long projectId,
    @JsonProperty("filters") @NotNull Map<String, Object> filters)
  {
    mySourceKey = sourceKey;
    myProjectId = projectId;
    myFilters = filters;
  }

  @NotNull
  public String getSourceKey() {
    return mySourceKey;
  }

  @Nullable
  public Long getProjectId() {
    return myProjectId;
  }

  @NotNull
  public Map<String, Object> getFilters() {
    return myFilters;
  }

  /**
   * Reads the flag through StructureUtil.getSingleParameterBoolean. OptionSourceService calls it
   * with keys such as excludeInactive to decide which predicates and suppliers to use.
   */
  public boolean isFiltered(@NotNull String filterKey) {
    return StructureUtil.getSingleParameterBoolean(myFilters, filterKey);
  }
}
