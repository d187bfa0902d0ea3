/*
 * Package-private lookup from a custom field to its FieldOptionsSource.
 */
package com.almworks.jira.structure.extension.field;

import com.atlassian.jira.issue.fields.CustomField;

interface CustomFieldOptionsSourceFactory {
  FieldOptionsSource getSource(CustomField field);
}
