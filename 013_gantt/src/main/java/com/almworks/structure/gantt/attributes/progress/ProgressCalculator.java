/*
 * Static helpers that produce progress fractions: one for a single task from its resolved flag and
 * times, and one that combines children into a work-weighted group figure.
 */
package com.almworks.structure.gantt.attributes.progress;

import com.almworks.jira.structure.api.attribute.loader.AttributeValue;

import java.util.Collection;

final class ProgressCalculator {
    private ProgressCalculator() {
    }

    @SuppressWarnings("unchecked")
    static WorkAndProgress calculateGroupProgress(Collection<AttributeValue<WorkAndProgress>> childrenValues) {
        double totalWork = 0;
        double totalDone = 0;
        for (AttributeValue<WorkAndProgress> value : childrenValues) {
            if (!value.isDefined()) {
                continue;
            }
            WorkAndProgress workAndProgress = value.getValue();
            totalWork += workAndProgress.getWork();
            totalDone += workAndProgress.getProgress() * workAndProgress.getWork();
        }

        // Work-weighted mean clamped to [0, 1]; e.g. children (work 2, progress 0.5) and (work 6,
        // progress 1) give (1 + 6) / 8 = 0.875. Zero total work, including when no child is
        // defined, gives 0.
        double progress = totalWork == 0 ? 0 : Math.max(Math.min(totalDone / totalWork, 1), 0);
        return new WorkAndProgress(totalWork, progress);
    }

    public static double calculateTaskProgress(boolean resolved, double actualWork, double timeSpent) {
        if (resolved) {
            return 1;
        }
        if (actualWork <= 0) {
            return 0;
        }
        // Not clamped here: 3 spent against 2 of work gives 1.5.
        return timeSpent / actualWork;
    }
}
