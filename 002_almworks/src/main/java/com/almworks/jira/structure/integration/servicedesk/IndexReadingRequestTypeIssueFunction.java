/*
 * Groups issues by request type using a string value read from the request type custom field. The
 * same field backs both paths: the index reader built in the constructor and getValue, which reads
 * it from the issue. getGroups then maps that string to at most one request type group via a key
 * index, and the base class sorts the groups by name.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.structure.commons.lucene.reader.BasicReaders;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexReadingRequestTypeIssueFunction extends AbstractRequestTypeIssueFunction<String> {
  /**
   * The field is used for extracting the request type string for an issue.
   */
  @NotNull private final CustomField myRequestTypeCustomField;
  /**
   * Request types by their string key.
   */
  @NotNull private final Map<String, RequestTypeWrapper> myRequestTypeIndex;

  public IndexReadingRequestTypeIssueFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity empty,
      @NotNull CustomField requestTypeCustomField, @NotNull Map<String, RequestTypeWrapper> requestTypeIndex,
      @NotNull Map<Integer, RequestType> idIndex, @NotNull Locale locale)
  {
    // The index reader is keyed by the custom field's id, so values read from the index and from
    // the issue come from the same field.
    super(itemResolver, empty, idIndex, new BasicReaders.StringValueReader(requestTypeCustomField.getId()), locale);
    myRequestTypeCustomField = requestTypeCustomField;
    myRequestTypeIndex = requestTypeIndex;
  }

  @Override
  @NotNull
  protected String getValue(@NotNull Issue issue) {
    // A null field value becomes the string "null", which getGroups then looks up like any other
    // key.
    return String.valueOf(issue.getCustomFieldValue(myRequestTypeCustomField));
  }

  @Override
  @Nullable
  protected Set<ItemIdentity> getGroups(@NotNull String requestTypeString) {
    // Each string maps to at most one wrapper, so an issue falls into a single request type group.
    RequestTypeWrapper requestTypeWrapper = myRequestTypeIndex.get(requestTypeString);
    if (requestTypeWrapper != null) {
      return Collections.singleton(RequestTypeIdentity.fromWrapper(requestTypeWrapper));
    }
    // Null is returned for strings absent from the index, such as a type not present when the
    // index was built.
    return null;
  }
}
