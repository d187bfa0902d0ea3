/*
 * Reads a multi-valued index field and converts each string to a Long with the given La. The
 * results are stored per issue as a LongList in the inherited myValues map.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaLongListIndexReader extends IssueIndexReader<LongList> {
    @NotNull
    private final String myIndexFieldName;
    @NotNull
    protected final La<String, Long> myLa;
    /**
     * This is final and set here, so it is always LongList.EMPTY. Issues without any convertible
     * value therefore get an empty list instead of the null placeholder.
     */
    @Nullable
    protected final LongList myNullValue = LongList.EMPTY;

    public LaLongListIndexReader(@NotNull String indexFieldName, @NotNull La<String, Long> la) {
        myIndexFieldName = indexFieldName;
        myLa = la;
    }

    @Override
    protected void readIssues0(LongSizedIterable issueIds, Query query, StructureLuceneHelper luceneHelper) throws SearchException {
        // The cast to the multi-field consumer selects the readIssueField overload that delivers
        // all values of an issue at once to consume(long, String[]).
        luceneHelper.readIssueField((LongIterable) issueIds, query, myIndexFieldName,
            (StructureLuceneHelper.IssueIndexMultiFieldConsumer) this);
    }

    /**
     * Example: values {"10","x","20"}, where "x" converts to null, give [10, 20]. If every value
     * converts to null, or the array is empty, the issue gets myNullValue.
     */
    @Override
    public void consume(long issueId, @NotNull String[] values) {
        if (values.length > 0) {
            LongArray converted = new LongArray(values.length);
            for (String s : values) {
                Long t = myLa.la(s);
                if (t != null) {
                    converted.add(t);
                }
            }

            if (!converted.isEmpty()) {
                myValues.put(issueId, converted);
            } else if (myNullValue != null) {
                myValues.put(issueId, myNullValue);
            }
        } else if (myNullValue != null) {
            myValues.put(issueId, myNullValue);
        }
    }
}
