/*
 * Streams the issue ids of matching documents to a consumer, reading issue_id from each segment's
 * sorted doc values instead of stored fields.
 */
package com.almworks.structure.commons.lucene;

import java.io.IOException;
import java.util.function.LongConsumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.search.SimpleCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects issue ids from DocValues.
 */
public class IssueIdTermCollector extends SimpleCollector {
    private static final Logger logger = LoggerFactory.getLogger(IssueIdTermCollector.class);

    private final LongConsumer myIssueConsumer;
    private SortedDocValues myIssueIds;

    public IssueIdTermCollector(LongConsumer issueConsumer) {
        myIssueConsumer = issueConsumer;
    }

    @Override
    protected void doSetNextReader(LeafReaderContext context) throws IOException {
        // This is null when the segment has no sorted doc values for issue_id; every hit in that
        // segment is then skipped without logging.
        myIssueIds = context.reader().getSortedDocValues("issue_id");
    }

    @Override
    public boolean needsScores() {
        return false;
    }

    @Override
    public void collect(int doc) {
        try {
            // advanceExact reports whether this hit has a value; hits without one are skipped, and
            // read or parse errors are only logged.
            if (myIssueIds != null && myIssueIds.advanceExact(doc)) {
                myIssueConsumer.accept(Long.parseLong(myIssueIds.binaryValue().utf8ToString()));
            }
        } catch (IOException | NumberFormatException e) {
            logger.warn("error reading issue document " + doc, e);
        }
    }
}
