/*
 * Flattens a formula preset into a bean of public fields for JSON output. The factory copies each
 * field as it is, converts the variable specs to their REST form, and replaces an empty variables
 * or params map with null.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.preset.FormulaPreset;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestFormulaPreset {
  public String id;
  public String name;
  public String description;
  public String formula;
  public String normalizedFormula;
  public Map<String, RestAttributeSpec> variables;
  public Map<String, Object> params;
  public Boolean shouldOpenConfigurator;
  public Boolean featured;

  public static RestFormulaPreset fromPreset(FormulaPreset preset) {
    RestFormulaPreset rp = new RestFormulaPreset();
    rp.id = preset.getId();
    rp.name = preset.getName();
    rp.description = preset.getDescription();
    rp.formula = preset.getFormula();
    rp.normalizedFormula = preset.getNormalizedFormula();
    rp.variables = nullIfEmpty(convertToRestAttributeSpecs(preset.getVariables()));
    // Params are copied into a LinkedHashMap, which keeps the source map's iteration order. An
    // empty copy is then replaced with null.
    rp.params = nullIfEmpty(new LinkedHashMap<>(preset.getParams()));
    rp.shouldOpenConfigurator = preset.getShouldOpenConfigurator();
    rp.featured = preset.getFeatured();
    return rp;
  }

  @NotNull
  private static Map<String, RestAttributeSpec> convertToRestAttributeSpecs(Map<String, AttributeSpec<?>> variables) {
    // Keys stay as given, and each value becomes RestAttributeSpec.toRest of its spec. Empty input
    // gives an empty map, never null.
    return variables.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> RestAttributeSpec.toRest(e.getValue())));
  }

  @Nullable
  private static <K, V> Map<K, V> nullIfEmpty(Map<K, V> map) {
    return map.isEmpty() ? null : map;
  }
}
