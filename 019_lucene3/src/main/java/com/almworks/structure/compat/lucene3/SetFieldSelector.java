/*
 * Loads issue_id plus a given set of field names from a stored document and skips every other
 * field.
 */
package com.almworks.structure.compat.lucene3;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;

class SetFieldSelector implements FieldSelector {
  private final Set<String> myFieldNames;

  SetFieldSelector(String... fieldNames) {
    myFieldNames = ImmutableSet.<String>builder()
      .add("issue_id")  // always load issue_id because the collector reads it
      .add(fieldNames)
      .build();
  }

  @Override
  public FieldSelectorResult accept(String fieldName) {
    // LOAD rather than LOAD_AND_BREAK lets reading carry on past each match to the other wanted
    // fields.
    return myFieldNames.contains(fieldName)
      ? FieldSelectorResult.LOAD
      : FieldSelectorResult.NO_LOAD;
  }
}
