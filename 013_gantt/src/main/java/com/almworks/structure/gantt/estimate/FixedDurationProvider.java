package com.almworks.structure.gantt.estimate;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.structure.gantt.services.Result;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contract for a duration adjuster that keeps one duration per issue, read from attribute values
 * and written back through issue input parameters.
 */
public interface FixedDurationProvider extends DurationAdjuster {

    /**
     * Retrieve a duration that needs to be maintained for an issue.
     *
     * @param issueId Issue id.
     * @param values  Attribute values.
     * @return Estimate for the issue, or {@code null} if the issue has no estimate.
     */
    @Nullable
    Duration getFixedDuration(long issueId, @NotNull AttributeValuesProvider values);

    /**
     * @return The attribute spec for the estimate value.
     */
    @Nullable
    AttributeSpec<?> getAttributeSpec();

    /**
     * Builds the input parameters that store the given duration on the issue, or returns a failed
     * result when the update cannot be prepared.
     */
    @NotNull
    Result<IssueInputParameters> updateFixedDuration(@NotNull Issue issue,
                                                     @NotNull Duration fixedDuration);
}
