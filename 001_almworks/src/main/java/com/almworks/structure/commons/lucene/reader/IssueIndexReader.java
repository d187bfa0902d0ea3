/*
 * Collects one value per issue from a Lucene index field into myValues, a map keyed by issue id.
 * readIssues replaces the map and runs the subclass's readIssues0 under StructureAuth.sudo;
 * readIssues0 hands the field to the helper, which pushes values back through the consume
 * callbacks. Every requested id that got nothing is then given a null entry. getValue and
 * mergeValuesInto only read the map, so they need a prior readIssues call.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to map the values of a Lucene index field to issues.
 *
 * @param <T> type of values stored by field
 */
public abstract class IssueIndexReader<T> implements
    StructureLuceneHelper.IssueIndexSingleFieldConsumer,
    StructureLuceneHelper.IssueIndexMultiFieldConsumer {
    private static final Logger logger = LoggerFactory.getLogger(IssueIndexReader.class);
    /**
     * This map is replaced, not cleared, on each readIssues call, and it stays null until the
     * first call.
     */
    protected LongObjHppcOpenHashMap<T> myValues;

    public void readIssues(LongSizedIterable issueIds, StructureLuceneHelper luceneHelper) {
        readIssues(issueIds, null, luceneHelper);
    }

    public void readIssues(final LongSizedIterable issueIds, @Nullable final Query query, final StructureLuceneHelper luceneHelper) {
        myValues = LongObjHppcOpenHashMap.createForAdd(issueIds.size());
        try {
            // A SearchException thrown inside readIssues0 escapes the sudo call and lands in the
            // catch below.
            StructureAuth.sudo(new CallableE<Void, SearchException>() {
                @Override
                public Void call() throws SearchException {
                    readIssues0(issueIds, query, luceneHelper);
                    return null;
                }
            });
            // This is reached only if the read did not throw. Afterwards every requested id is a
            // key, and ids with no value map to null.
            fillMissingValues(issueIds);
        } catch (SearchException e) {
            // The error is logged and swallowed, and missing ids are not filled in. myValues keeps
            // whatever the consumers had put before the failure.
            logger.warn("search error", e);
        }
    }

    private void fillMissingValues(LongSizedIterable issueIds) {
        for (LongIterator it : issueIds) {
            if (!myValues.containsKey(it.value())) {
                myValues.put(it.value(), null);
            }
        }
    }

    protected abstract void readIssues0(LongSizedIterable issueIds, @Nullable Query query, StructureLuceneHelper luceneHelper) throws SearchException;

    /**
     * Both consume methods are no-ops by default. A subclass overrides the one matching the
     * consumer type it hands to the helper.
     */
    @Override
    public void consume(long issueId, @Nullable String value) {
    }

    @Override
    public void consume(long issueId, @NotNull String[] values) {
    }

    @Nullable
    public T getValue(long issueId) {
        return myValues.get(issueId);
    }

    public void mergeValuesInto(WritableLongObjMap<T> target) {
        // Copies every entry, including the null placeholders added for issues without a value.
        target.putAll(myValues);
    }
}
