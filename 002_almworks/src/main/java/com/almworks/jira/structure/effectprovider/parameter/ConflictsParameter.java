package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.util.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter of a {@link StoredEffect} that holds a list of conflicting values. We refer to this list as `conflicts`.
 * If the parameter is absent, is not a List or is empty, it resolves to null.
 * <p>
 * List's values, in most of cases, are of same type as value of provider which owns this conflicts.
 */
public class ConflictsParameter extends AbstractParameter<List<Object>> {
  public static final String CONFLICTS_PARAMETER = "conflicts";
  public static final Map<String, Boolean> EMPTY_VALUE = ImmutableMap.of("empty", true);

  public ConflictsParameter() {
    this(CONFLICTS_PARAMETER);
  }

  public ConflictsParameter(String key) {
    super(key);
  }

  @Override
  public Response<List<Object>> resolve(StoredEffect currentEffect) {
    // A non-List value is treated like a missing one, so both resolve to null.
    List<Object> values = Util.cast(currentEffect.getParameters().get(myKey), List.class);

    // An empty list is normalized to null, so callers only ever see null or a non-empty list.
    return Response.value(values == null || values.isEmpty() ? null : values);
  }

  @Override
  public String describeExistingValue(@NotNull List<Object> value) {
    return value.stream()
      .map(Objects::toString)
      .collect(Collectors.joining(", "));
  }

  /**
   * Gives a comma-separated human-readable text of all values in `conflicts` list
   * @param conflicts conflicts list
   * @param valueParameter parameter (e.g. {@link CustomFieldParameter}) with which conflicts were defined.
   * @return joined descriptions, or null if the list is null or empty
   */
  public String describeConflicts(List<Object> conflicts, EffectProviderParameter<?> valueParameter) {
    if (conflicts == null || conflicts.isEmpty()) {
      return null;
    }

    return conflicts.stream()
      .map(conflict -> describeSingleConflictValue(conflict, valueParameter))
      .collect(Collectors.joining(", "));
  }

  /**
   * Builds one option per element: first all of values (marked selected), then all of
   * conflictsValues. For example, 2 values and 3 conflicts give 5 options, with the first 2
   * selected.
   */
  public <T> String createSelectHTML(List<T> values, List<T> conflictsValues,
                                     String selectAttributes, Function<T, String> displayFunction) {
    StringBuilder builder = new StringBuilder(String.format("<select %s>", selectAttributes));
    for (int i = 0; i < values.size() + conflictsValues.size(); i++) {
      boolean isCurrent = i < values.size();
      T value = isCurrent ? values.get(i) : conflictsValues.get(i - values.size());
      // Null and the EMPTY_VALUE marker are both flagged as empty options.
      boolean conflicted = value == null || ConflictsParameter.EMPTY_VALUE.equals(value);
      String optionHTML = String.format("<option %s %s value=\"%s\">%s</option>",
        isCurrent ? "selected" : "",
        conflicted ? "data-empty=\"true\"" : "",
        TextUtils.htmlEncode(Objects.toString(value)),
        TextUtils.htmlEncode(displayFunction.apply(value))
      );
      builder.append(optionHTML);
    }
    builder.append("</select>");
    return builder.toString();
  }

  /**
   * Gives human-readable string for one item in conflicts list
   * @param conflict item in conflicts list
   * @param valueParameter {@link EffectProviderParameter} which was used to create that conflict
   * @return human-readable string for one item in conflicts list
   */
  public <T> String describeSingleConflictValue(Object conflict, EffectProviderParameter<T> valueParameter) {
    // A null item and the EMPTY_VALUE marker both render as the localized empty-value text.
    if (conflict == null || EMPTY_VALUE.equals(conflict)) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.empty-value");
    }

    // Wraps the single conflict in a throwaway effect under the value parameter's key. This lets
    // the parameter's own resolve and describe logic render it exactly like a real value.
    StoredEffect duplicatedEffect = StoredEffect.builder("?")
      .setParameter(valueParameter.getKey(), conflict)
      .build();
    ResolvedParameters resolvedParameters = new ResolvedParameters(duplicatedEffect);
    Response<T> response = resolvedParameters.resolve(valueParameter);
    // If resolution fails, the value is null and describe falls back to the raw stored text.
    return valueParameter.describe(response.getValue(), duplicatedEffect, resolvedParameters);
  }
}
