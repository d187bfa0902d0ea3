/*
 * Applies a requested change to a bar dependency as link operations defined by a subclass. When
 * only the lag time differs, the new dependency is sent through the lag-time operation. Otherwise
 * the old link is removed and the new one is created. If creation fails or throws after a removal,
 * the old link is created again. Subclasses choose the operation token type O and carry it out in
 * processLinkOperation, which is also told whether both ends are issues.
 */
package com.almworks.structure.gantt.links;

import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.AbstractGanttChangeVisitor;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.services.Result;
import com.almworks.structure.gantt.services.change.BarDependencyChange;
import com.almworks.structure.gantt.services.change.GanttChange;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver;

import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler implement logic to handle different cases of dependency change request:
 * <ul>
 *     <li>Case 1: Change dependency lag time
 *     <li>Case 2: Replace the dependency link to another one</li>
 *     <li>Case 3: Remove link</li>
 *     <li>Case 4: Create new link</li>
 * </ul>
 * This mapping to two types of full update requests {@link #removeLink()} and {@link #createLink()} and one request to
 * change link time {@link #setLagTime()}
 */
public abstract class DependencyUpdateHandler<O> extends AbstractGanttChangeVisitor {
    private static final Logger logger = LoggerFactory.getLogger(DependencyUpdateHandler.class);

    /**
     * Used to map dependency rows to Gantt items and back to item identities, to decide whether a
     * dependency joins two issues.
     */
    private final GanttItemIdResolver myItemIdResolver;
    private final I18n myI18n;

    DependencyUpdateHandler(GanttItemIdResolver itemIdResolver, I18n i18n) {
        this.myItemIdResolver = itemIdResolver;
        this.myI18n = i18n;
    }

    @Nullable
    @Override
    public Result<GanttChange> visitDependencyChange(@NotNull BarDependencyChange change) {
        BarDependency oldValue = change.getOldValue();
        BarDependency newValue = change.getNewValue();
        if (oldValue == null && newValue == null) {
            return Result.fail(Result.ErrorType.UPDATE_FAILURE, myI18n.getText("s.gantt.update.dependency.empty-request"));
        }
        // Lag is validated only when the new value has a non-default lag; a default lag passes
        // without the range check.
        if (newValue != null && !newValue.isDefaultLagTime() && !LagTimeResolver.isValidLagTime(newValue.getLagTime())) {
            return Result.fail(Result.ErrorType.UPDATE_FAILURE, myI18n.getText("s.gantt.dependency.lag.too-big", 10000L));
        }

        // A lag-only change skips removal and creation, so the existing link is updated in place
        // rather than replaced.
        if (isChangeLagTimeRequest(change)) {
            return processLinkOperation(newValue, setLagTime(), isIssueDependency(newValue));
        }

        Result<GanttChange> removeResult = null;
        if (oldValue != null) {
            // Removal comes first; a null result here counts as success, so the flow goes on to
            // create the new link.
            removeResult = processLinkOperation(oldValue, removeLink(), isIssueDependency(oldValue));
            if (newValue == null || (removeResult != null && !removeResult.isValid())) {
                //dont create new link
                return removeResult;
            }
        }

        Result<GanttChange> createResult = null;
        boolean createProcessed = false;
        // createProcessed stays false if processLinkOperation throws or returns an invalid result,
        // so the finally block restores the removed link in both cases; a thrown exception still
        // propagates afterwards.
        try {
            createResult = processLinkOperation(newValue, createLink(), isIssueDependency(newValue));
            createProcessed = createResult == null || createResult.isValid();
        } finally {
            if (!createProcessed && oldValue != null) {
                restoreOldLink(oldValue);
            }
        }

        // Returns the create result, or the remove result when creation gave null; both can be
        // null, so the caller may get null.
        return (Result<GanttChange>) ObjectUtils.defaultIfNull(createResult, removeResult);
    }

    /**
     * Creates back the link which was removed, after the create operation failed.
     */
    private void restoreOldLink(@NotNull BarDependency oldValue){
        logger.warn("Failed to replace links. The last links will be restored: {}", oldValue);
        // The restore reuses the create operation on the old value; its failure is only logged and
        // does not change the result returned to the caller.
        Result<GanttChange> res = processLinkOperation(oldValue, createLink(), isIssueDependency(oldValue));
        if (res != null && !res.isValid()) {
            logger.warn("Failed to restore old link {}: {}", oldValue, res.getError());
        }
    }

    private boolean isIssueDependency(@NotNull BarDependency dependency) {
        // Each row is converted to a Gantt item and then to an item identity; both ends must be
        // issues for true.
        GanttId sourceId = myItemIdResolver.toGanttItem(dependency.getSourceRow());
        GanttId targetId = myItemIdResolver.toGanttItem(dependency.getTargetRow());
        ItemIdentity source = myItemIdResolver.fromGanttItem(sourceId);
        ItemIdentity target = myItemIdResolver.fromGanttItem(targetId);
        return CoreIdentities.isIssue(source) && CoreIdentities.isIssue(target);
    }

    private static boolean isChangeLagTimeRequest(@NotNull BarDependencyChange change) {
        BarDependency oldValue = change.getOldValue();
        BarDependency newValue = change.getNewValue();
        // Row, type and error values are compared with ==, and link type ids with equals; all must
        // match and the lag must differ to count as a lag-only change.
        return oldValue != null && newValue != null &&
                oldValue.getSourceRow() == newValue.getSourceRow() &&
                oldValue.getTargetRow() == newValue.getTargetRow() &&
                oldValue.getType() == newValue.getType() &&
                oldValue.getError() == newValue.getError() &&
                Objects.equals(oldValue.getLinkTypeIds(), newValue.getLinkTypeIds()) &&
                change.isLagTimeDifferent();
    }

    /**
     * A null result is treated as success by the caller, and an invalid result as failure.
     */
    @Nullable
    protected abstract Result<GanttChange> processLinkOperation(@NotNull BarDependency dependency,
                                                                @NotNull O linkOperation,
                                                                boolean isIssuesDependency);

    @NotNull
    protected abstract O removeLink();

    @NotNull
    protected abstract O createLink();

    @NotNull
    protected abstract O setLagTime();
}
