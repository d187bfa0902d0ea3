/*
 * Builds a version-field update for a field given by id. The flag passed to VersionFieldEffect is
 * whether FieldManager treats the id as a custom field id. The getter comes from a VersionSupport
 * factory applied to the custom field fetched by that id, and the setter from a factory applied to
 * the id.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.extension.generator.VersionSupport;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * The field handed to the value lambda is cast to CustomField before the caller's function sees
 * it.
 */
class VersionCustomFieldEffect extends VersionFieldEffect {
  public VersionCustomFieldEffect(ItemResolver itemResolver, IssueService issueService, FieldManager fieldManager,
    long issueId, @NotNull String fieldId, @NotNull BiFunction<Issue, CustomField, Collection<Version>> valueFunction, boolean restore)
  {
    super(itemResolver, issueService, fieldManager, issueId, fieldId, fieldManager.isCustomFieldId(fieldId),
      VersionSupport.CUSTOM_FIELD_GETTER_FACTORY.apply(fieldManager.getCustomField(fieldId)),
      VersionSupport.CUSTOM_FIELD_SETTER_FACTORY.apply(fieldId),
      (i, f) -> valueFunction.apply(i, (CustomField)f),
      restore);
  }
}
