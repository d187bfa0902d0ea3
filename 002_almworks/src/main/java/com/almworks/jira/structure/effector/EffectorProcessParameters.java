/*
 * Defines the keys used in an effector process's parameter map and typed readers for them. Every
 * reader casts the process to EffectorProcessImpl to reach its map, so these methods only work for
 * that implementation. Each value cast assumes the entry holds the matching type.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.forest.ForestSpec;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EffectorProcessParameters {
  public static final String STRUCTURE_ID = "structureId";
  public static final String EFFECTOR_INSTANCES = "effectorInstances";
  public static final String ONE_OFF_EFFECTOR_MODULE_KEY = "oneOffEffectorModuleKey";
  public static final String ONE_OFF_PARAMS = "oneOffParams";
  public static final String ONE_OFF_FOREST_SPEC = "oneOffForestSpec";
  public static final String REVERTED_PROCESS_ID = "revertedProcessId";

  @Nullable
  public static Long getStructureId(EffectorProcess process) {
    // Prefers an explicit structure id and otherwise falls back to the structure of the one-off
    // forest spec. For example, no structureId entry and a one-off spec for structure 12 gives 12,
    // while neither being present gives null.
    Long id = (Long) getParameters(process).get(STRUCTURE_ID);
    if (id == null) {
      ForestSpec spec = getOneOffForestSpec(process);
      id = spec == null ? null : spec.getStructureId();
    }
    return id;
  }

  @Nullable
  public static List<EffectorInstance> getEffectorInstances(EffectorProcess process) {
    return (List<EffectorInstance>) getParameters(process).get(EFFECTOR_INSTANCES);
  }

  @Nullable
  public static String getOneOffEffectorModuleKey(EffectorProcess process) {
    return (String) getParameters(process).get(ONE_OFF_EFFECTOR_MODULE_KEY);
  }

  @NotNull
  public static Map<String, Object> getOneOffParameters(EffectorProcess process) {
    Map<String, Object> params = (Map<String, Object>) getParameters(process).get(ONE_OFF_PARAMS);
    // A missing entry reads as an empty map, unlike the other readers, which return null.
    return params != null ? params : Collections.emptyMap();
  }

  @Nullable
  public static ForestSpec getOneOffForestSpec(EffectorProcess process) {
    return (ForestSpec) getParameters(process).get(ONE_OFF_FOREST_SPEC);
  }

  private static Map<String, Object> getParameters(EffectorProcess process) {
    return ((EffectorProcessImpl) process).getParameters();
  }
}
