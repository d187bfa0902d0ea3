/*
 * Records calculation failures for one attribute spec. Each report increments a count, sets the
 * first report time once, overwrites the context of the latest failure, and logs a warning. The
 * loader is held through a WeakReference, so these stats alone do not keep it reachable. report
 * and takeSnapshot both lock the instance, so a snapshot copies fields written by whole reports
 * only. The snapshot leaves out the loader and the exception.
 */
package com.almworks.jira.structure.attribute.statistics;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.AttributeLoaderInfo;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.ref.WeakReference;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeBreakageStats {
    private static final Logger logger = LoggerFactory.getLogger(AttributeBreakageStats.class);
    private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

    private final AttributeSpec<?> mySpec;
    /**
     * Null until the first report. After that it holds the last loader instance seen, and get()
     * may return null once that loader has been collected.
     */
    private WeakReference<AttributeLoader<?>> myLoaderRef;

    private int myBreakageCount;
    private LocalDateTime myFirstReportTime;
    private LocalDateTime myLastReportTime;
    private String myLastUserKey;
    private ForestSpec myLastForestSpec;
    private Long myLastRowId;
    private ItemIdentity myLastItemId;
    private Throwable myLastException;

    public AttributeBreakageStats(AttributeSpec<?> spec) {
        mySpec = spec;
    }

    @Override
    public String toString() {
        // Unlike Snapshot, this output includes the loader and the last exception.
        return new ToStringBuilder(this)
            .append("spec", mySpec)
            .append("loader", myLoaderRef.get())
            .append("breakageCount", myBreakageCount)
            .append("firstReportTime", myFirstReportTime)
            .append("lastReportTime", myLastReportTime)
            .append("lastUserKey", myLastUserKey)
            .append("lastForestSpec", myLastForestSpec)
            .append("lastRowId", myLastRowId)
            .append("lastItemId", myLastItemId)
            .append("lastException", myLastException)
            .toString();
    }

    /**
     * Called once for each failure. The user and row may be null, in which case the stored user
     * key and row id are null.
     */
    public synchronized void report(AttributeLoaderInfo<?> info, ApplicationUser user, ForestSpec forestSpec, StructureRow row, ItemIdentity item, Throwable exception) {
        WeakReference<AttributeLoader<?>> loaderRef = this.myLoaderRef;
        AttributeLoader<?> storedLoader = loaderRef == null ? null : loaderRef.get();
        AttributeLoader<?> loader = info.getLoader();
        // The reference is replaced only when the loader instance changes, so repeated failures
        // from the same loader reuse the existing WeakReference.
        if (loader != storedLoader) myLoaderRef = new WeakReference<>(loader);

        myBreakageCount++;
        // Uses the system default zone. The first time is kept from the first report, and the last
        // time is overwritten on every report.
        LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
        if (myFirstReportTime == null) myFirstReportTime = now;
        myLastReportTime = now;
        myLastUserKey = user == null ? null : user.getKey();
        myLastForestSpec = forestSpec;
        myLastRowId = row == null ? null : row.getRowId();
        myLastItemId = item;
        myLastException = exception;

        // Warnings go through ConsiderateLogger under a key built from the attribute spec, and the
        // message includes the running count.
        considerateLogger.warn("attribute " + info.getSpec(), ": error (count: " + myBreakageCount + ") calculating with loader "  + loader + " for row " + row + " item " + item + " forest " + forestSpec, exception);
        // At debug level the full state and the loader diagnostics are also logged, each as a
        // separate message.
        if (logger.isDebugEnabled()) {
            logger.debug("breakage: " + this, exception);
            logger.debug("\n#### Attribute diagnostics:\n" + info.getDiagnostics() + "####");
        }
    }

    /**
     * Because it runs under the same lock as report, the count, times and last context all come
     * from one consistent state.
     */
    public synchronized Snapshot takeSnapshot() {
        return new Snapshot(mySpec, myBreakageCount, myFirstReportTime, myLastReportTime, myLastUserKey, myLastForestSpec, myLastRowId, myLastItemId);
    }

    /**
     * Immutable copy of the stats that omits the loader reference and the exception.
     */
    public static class Snapshot {
        private final AttributeSpec<?> mySpec;
        private final int myBreakageCount;
        private final LocalDateTime myFirstReportTime;
        private final LocalDateTime myLastReportTime;
        private final String myLastUserKey;
        private final ForestSpec myLastForestSpec;
        private final Long myLastRowId;
        private final ItemIdentity myLastItemId;

        public Snapshot(AttributeSpec<?> spec, int breakageCount, LocalDateTime firstReportTime, LocalDateTime lastReportTime, String lastUserKey, ForestSpec lastForestSpec, Long lastRowId, ItemIdentity lastItemId) {
            mySpec = spec;
            myBreakageCount = breakageCount;
            myFirstReportTime = firstReportTime;
            myLastReportTime = lastReportTime;
            myLastUserKey = lastUserKey;
            myLastForestSpec = lastForestSpec;
            myLastRowId = lastRowId;
            myLastItemId = lastItemId;
        }

        public AttributeSpec<?> getSpec() {
            return mySpec;
        }

        public int getBreakageCount() {
            return myBreakageCount;
        }

        public LocalDateTime getFirstReportTime() {
            return myFirstReportTime;
        }

        public LocalDateTime getLastReportTime() {
            return myLastReportTime;
        }

        public String getLastUserKey() {
            return myLastUserKey;
        }

        public ForestSpec getLastForestSpec() {
            return myLastForestSpec;
        }

        public Long getLastRowId() {
            return myLastRowId;
        }

        public ItemIdentity getLastItemId() {
            return myLastItemId;
        }
    }
}
