/*
 * Base for readers that collect one value per issue from the issue index into a map keyed by issue
 * ID. readIssues must run first. It replaces myValues with a fresh map sized for the requested
 * issues, then runs the subclass's readIssues0 inside StructureAuth.sudo, where subclasses fill
 * the map through their consume overrides. getValue and mergeValuesInto then read that map, so
 * calling them before any read finds no map.
 */
package com.almworks.jira.structure.lucene.reader;

import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IssueIndexReader<T> implements StructureLuceneHelper.IssueIndexSingleFieldConsumer,
  StructureLuceneHelper.IssueIndexMultiFieldConsumer
{
  private static final Logger logger = LoggerFactory.getLogger(IssueIndexReader.class);
  protected LongObjHppcOpenHashMap<T> myValues;


  /**
   * Collect results into myValues
   */
  public void readIssues(final LongSizedIterable issueIds, final StructureLuceneHelper luceneHelper) {
    myValues = LongObjHppcOpenHashMap.createForAdd(issueIds.size());
    try {
      StructureAuth.sudo(new CallableE<Void, SearchException>() {
        public Void call() throws SearchException {
          IssueIndexReader.this.readIssues0(issueIds, luceneHelper);
          return null;
        }
      });
    } catch (SearchException e) {
      // A search failure is logged and swallowed, so the map keeps whatever was put before the
      // failure and callers see missing values rather than an exception.
      logger.warn("search error", e);
    }
  }

  protected abstract void readIssues0(LongSizedIterable issueIds, StructureLuceneHelper luceneHelper)
    throws SearchException;

  public void consume(long issueId, @Nullable String value) {}

  public void consume(long issueId, @NotNull String[] values) {}

  @Nullable
  public T getValue(long issueId) {
    return myValues.get(issueId);
  }

  /**
   * Copy all values from myValues into {@code target}
   */
  public void mergeValuesInto(WritableLongObjMap<T> target) {
    target.putAll(myValues);
  }
}
