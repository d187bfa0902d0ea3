/*
 * Looks rows up by id, with a default bulk scan that passes each found row to a callback until the
 * callback returns false.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.function.Predicate;

public interface RowRetriever {
  StructureRow getRow(long id) throws MissingRowException;

  default void scanRows(LongIterator rows, boolean sorted, LongCollector missingCollector, Predicate<StructureRow> iteratee) {
    for (LongIterator ii : rows) {
      try {
        StructureRow row = getRow(ii.value());
        if (!iteratee.test(row))
          break;
      } catch (MissingRowException e) {
        // Without a collector, a missing row ends the scan by rethrowing. With one, the id is
        // recorded and scanning continues. The sorted flag is ignored here.
        if (missingCollector == null)
          throw e;
        missingCollector.add(ii.value());
      }
    }
  }
}
