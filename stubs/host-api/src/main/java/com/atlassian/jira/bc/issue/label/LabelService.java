/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.issue.label;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import java.util.Set;

/** Labels of issues, set after validation. */
public interface LabelService {
    SetLabelValidationResult validateSetLabels(ApplicationUser user, Long issueId, Set<String> labels);

    LabelsResult setLabels(ApplicationUser user, SetLabelValidationResult result, boolean sendNotification, boolean causeChangeNotification);

    /** The outcome of validating new labels of an issue. */
    class SetLabelValidationResult extends ServiceResultImpl {
        private final Long myIssueId;
        private final Set<String> myLabels;

        public SetLabelValidationResult(Long issueId, ErrorCollection errors, Set<String> labels) {
            super(errors);
            myIssueId = issueId;
            myLabels = labels;
        }

        public Long getIssueId() { return myIssueId; }
        public Set<String> getLabels() { return myLabels; }
    }

    /** The labels an issue has after a change. */
    class LabelsResult extends ServiceResultImpl {
        private final Set<Label> myLabels;

        public LabelsResult(Set<Label> labels, ErrorCollection errors) {
            super(errors);
            myLabels = labels;
        }

        public Set<Label> getLabels() { return myLabels; }
    }
}
