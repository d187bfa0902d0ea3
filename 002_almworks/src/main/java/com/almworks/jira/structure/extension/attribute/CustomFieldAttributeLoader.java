package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;

/**
 * A loader of a custom field's value for issues: the value is read from the issue's field.
 */
public abstract class CustomFieldAttributeLoader<V> extends ItemClassAttributeLoader<Issue, V> {
  @NotNull
  protected final CustomField myField;

  protected CustomFieldAttributeLoader(@NotNull AttributeSpec<V> spec, @NotNull CustomField field) {
    // Serves only items of the issue item type.
    super(spec, Issue.class, "com.almworks.jira.structure:type-issue");
    myField = field;
  }

  @Override
  protected AttributeValue<V> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
    // The field is fixed at construction; subclasses read it in getFieldValue.
    return getFieldValue(issue, context);
  }

  protected abstract AttributeValue<V> getFieldValue(@NotNull Issue issue, ItemAttributeContext context);
}
