/*
 * Field selector that loads issue_id together with the given field names and skips all other
 * fields. Unlike the issue_id-only selector, it keeps reading after a match. Duplicate names
 * collapse in the set.
 */
package com.almworks.jira.structure.lucene;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;

public class SetFieldSelector implements FieldSelector {
  private final Set<String> myFieldNames;

  public SetFieldSelector(String... fieldNames) {
    myFieldNames = ImmutableSet.<String>builder().add("issue_id").add(fieldNames).build();
  }

  public FieldSelectorResult accept(String s) {
    return myFieldNames.contains(s) ? FieldSelectorResult.LOAD : FieldSelectorResult.NO_LOAD;
  }
}
