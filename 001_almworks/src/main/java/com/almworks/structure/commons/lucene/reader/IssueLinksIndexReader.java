/*
 * Finds the issues linked to a set of issues by one link type in one direction, using the Lucene
 * issue index, and records them as a map from issue id to its list of linked ids. readIssues0 may
 * first narrow the ids with a query, then readIssueLinks runs batched term searches whose hits
 * call back into collectLink, and finally asks the fallback accessor about any parents held in the
 * pending list. mergeValuesInto must run after a read, since it walks the ids kept by that read.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongList;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.structure.commons.lucene.LinkCollector;
import com.almworks.structure.commons.lucene.Queries;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.index.indexers.impl.IssueLinkIndexer;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.TermQuery;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueLinksIndexReader extends IssueIndexReader<LongList> {
  private final long myLinkTypeId;
  private final Direction myDirection;
  private final LinkedChildrenAccessor myFallbackLinkAccessor;
  /**
   * Parent ids whose children come from the fallback accessor instead of the index.
   */
  private final LongArray myUnprocessedParents;
  private final String myIndexValuePrefix;
  private final int myIssueIdStart;

  private LongSizedIterable myChildren;

  public IssueLinksIndexReader(long linkTypeId, Direction direction, LinkedChildrenAccessor fallbackLinkAccessor) {
    myLinkTypeId = linkTypeId;
    myDirection = direction;
    // The index value for this link type and direction plus ",i:", so the issue id text starts at
    // myIssueIdStart within each stored value.
    myIndexValuePrefix = IssueLinkIndexer.createValue(linkTypeId, direction) + ",i:";
    myIssueIdStart = myIndexValuePrefix.length();
    myFallbackLinkAccessor = fallbackLinkAccessor;
    myUnprocessedParents = new LongArray();
  }

  @Override
  protected void readIssues0(LongSizedIterable issueIds, @Nullable Query query, StructureLuceneHelper luceneHelper) throws SearchException {
    if (query != null) {
      LongOpenHashSet filteredIssues = new LongOpenHashSet();
      // Only issues that match the query go on to the link search, and they also become
      // myChildren.
      luceneHelper.matchIssues(LongArray.copy(issueIds), query, true, filteredIssues);
      readIssueLinks(filteredIssues, luceneHelper);
    } else {
      readIssueLinks(issueIds, luceneHelper);
    }
  }

  private void readIssueLinks(LongSizedIterable issueIds, StructureLuceneHelper luceneHelper) throws SearchException {
    int maxClauseCount = BooleanQuery.getMaxClauseCount();
    // One collector is shared by every batch, so hits from all searches land in the same value
    // map.
    Collector linkCollector = new LinkCollector(myIndexValuePrefix, myIssueIdStart, this::collectLink);

    for (LongIterator issueIt = issueIds.iterator(); issueIt.hasNext();) {
      // Identity keys keep every clause, even two equal term queries built from a repeated issue
      // id.
      Map<org.apache.lucene.search.Query, BooleanClause.Occur> queryParams = new IdentityHashMap<>();
      // Each boolean query holds at most maxClauseCount clauses; with a limit of 1024, 2500 ids
      // give three searches of 1024, 1024 and 452 terms.
      for (int i = 0; i < maxClauseCount && issueIt.hasNext(); i++) {
        long issueId = issueIt.nextValue();
        String link = IssueLinkIndexer.createValue(myLinkTypeId, myDirection, issueId);
        queryParams.put(new TermQuery(new Term("issue_links", link)), BooleanClause.Occur.SHOULD);
      }
      BooleanQuery bq = Queries.createBooleanQuery(queryParams);
      luceneHelper.luceneSearch(bq, linkCollector);
    }
    // Runs after all index searches, so fallback links are appended after any links found in the
    // index.
    processUnprocessedParents();

    myChildren = issueIds;
  }

  private void processUnprocessedParents() {
    for (WritableLongListIterator iterator = myUnprocessedParents.iterator(); iterator.hasNext();) {
      LongIterator parent = iterator.next();
      long parentId = parent.value();
      for (LongListIterator childIterator = myFallbackLinkAccessor.getChildren(parentId).iterator(); childIterator.hasNext();) {
        LongIterator child = childIterator.next();
        collectLink(child.value(), parentId);
      }
    }
  }

  /**
   * Appends the parent to the child's list, creating the list on first use; a pair seen twice is
   * stored twice.
   */
  private void collectLink(long childId, long parentId) {
    WritableLongList parents = (WritableLongList) myValues.get(childId);
    if (parents == null) {
      parents = new LongArray();
      myValues.put(childId, parents);
    }
    parents.add(parentId);
  }

  @Override
  public void mergeValuesInto(WritableLongObjMap<LongList> target) {
    // Only ids from the last read are copied, each with its collected list.
    for (LongIterator iterator = myChildren.iterator(); iterator.hasNext();) {
      LongIterator childIt = iterator.next();
      long child = childIt.value();
      target.put(child, myValues.get(child));
    }
  }

  public interface LinkedChildrenAccessor {
    @NotNull
    LongList getChildren(long parentId);
  }
}
