/*
 * Writes a multi-value custom field. A value function computes values from the issue and field,
 * each value is turned into a string, and the strings go into the input parameters under the
 * field's id. Validation runs through overridable hooks: validateEmptyValues handles an empty
 * collection and validateValue handles each element, and both accept by default. A false return
 * stops the update, and CustomFieldEffect then returns no explanation.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

class MultiCustomFieldEffect<T> extends CustomFieldEffect {
  private final BiFunction<? super Issue, ? super CustomField, ? extends Collection<T>> myValueFunction;
  private final La<T, String> myToString;

  public MultiCustomFieldEffect(ItemResolver itemResolver, IssueService issueService, CustomFieldManager customFieldManager,
    long issueId, @NotNull String fieldId, @NotNull BiFunction<Issue, CustomField, Collection<T>> valueFunction,
    La<T, String> toString)
  {
    super(itemResolver, issueService, customFieldManager, issueId, fieldId);
    myValueFunction = valueFunction;
    myToString = toString;
  }

  @Override
  protected boolean updateIssueParameters(@NotNull Issue issue, @NotNull CustomField customField,
    @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context)
  {
    // The value function must not return null. An empty collection, once accepted, is still
    // written, as an empty string array.
    Collection<T> values = myValueFunction.apply(issue, customField);
    assert values != null;
    if (values.isEmpty()) {
      if (!validateEmptyValues(issue, customField, context))
        return false;
    } else {
      if (!validateValues(issue, customField, values, context))
        return false;
    }

    // Strings are gathered with linkedHashSet, so three values mapping to "a", "b" and "a" are
    // written as the array ["a", "b"].
    Collection<String> strings = myToString.linkedHashSet(values);
    iip.addCustomFieldValue(customField.getId(), strings.toArray(new String[0]));
    return true;
  }

  protected boolean validateEmptyValues(Issue issue, CustomField customField, StructureGenerator.EffectContext context) {
    return true;
  }

  /**
   * Stops at the first rejected value, so later values are never checked.
   */
  protected boolean validateValues(Issue issue, CustomField customField, Collection<T> values,
    StructureGenerator.EffectContext context)
  {
    for (T value : values) {
      if (!validateValue(issue, value, context))
        return false;
    }
    return true;
  }

  protected boolean validateValue(Issue issue, T value, StructureGenerator.EffectContext context) {
    return true;
  }
}
