/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.version.Version;

/** An issue of the host; the members past its id, key, summary and project answer "no value" unless an implementation holds one. */
public interface Issue extends com.atlassian.jira.entity.WithKey {
  Long getId();
  String getKey();
  Project getProjectObject();
  default IssueType getIssueTypeObject() {
      return null;
  }
  default Priority getPriorityObject() {
      return null;
  }
  default Status getStatusObject() {
      return null;
  }
  default Resolution getResolutionObject() {
      return null;
  }
  String getSummary();
  default Long getOriginalEstimate() {
      return null;
  }
  default Long getEstimate() {
      return null;
  }
  default Long getTimeSpent() {
      return null;
  }
  default Long getVotes() {
      return null;
  }
  default Long getWatches() {
      return null;
  }
  default com.atlassian.jira.user.ApplicationUser getAssigneeUser() {
      return getAssignee();
  }
  default String getAssigneeId() {
      return null;
  }
  default com.atlassian.jira.user.ApplicationUser getReporterUser() {
      return getReporter();
  }
  default String getReporterId() {
      return null;
  }
    default Long getProjectId() {
        return null;
    }
    default com.atlassian.jira.issue.issuetype.IssueType getIssueType() {
        return null;
    }
    default String getIssueTypeId() {
        return null;
    }
    default com.atlassian.jira.issue.Issue getParentObject() {
        return null;
    }
    default Long getParentId() {
        return null;
    }
    default boolean isSubTask() {
        return false;
    }
    default com.atlassian.jira.user.ApplicationUser getAssignee() {
        return null;
    }
    default com.atlassian.jira.user.ApplicationUser getReporter() {
        return null;
    }
    default java.sql.Timestamp getCreated() {
        return null;
    }
    default java.sql.Timestamp getUpdated() {
        return null;
    }
    default Object getCustomFieldValue(com.atlassian.jira.issue.fields.CustomField customField) {
        return null;
    }
  default java.util.Collection<Version> getFixVersions() {
      return null;
  }
  default java.util.Collection<Version> getAffectedVersions() {
      return null;
  }
  default java.util.Collection<com.atlassian.jira.bc.project.component.ProjectComponent> getComponents() {
      return null;
  }
  default String getCreatorId() {
      return null;
  }
  /** The user who created the issue, by its creator's key. */
  default com.atlassian.jira.user.ApplicationUser getCreator() {
      String key = getCreatorId();
      return key == null ? null : com.atlassian.jira.component.ComponentAccessor.getUserManager().getUserByKey(key);
  }
  /** The issue's attachments, as the attachment manager keeps them. */
  default java.util.Collection<com.atlassian.jira.issue.attachment.Attachment> getAttachments() {
      return com.atlassian.jira.component.ComponentAccessor.getComponent(AttachmentManager.class).getAttachments(this);
  }
  default java.util.Set<Label> getLabels() {
      return null;
  }

    default java.util.Collection<com.atlassian.jira.bc.project.component.ProjectComponent> getComponentObjects() {
    return getComponents();
    }

    default String getDescription() {
    return null;
    }

    default java.sql.Timestamp getResolutionDate() {
    return null;
    }

    default java.sql.Timestamp getDueDate() {
    return null;
    }

    default String getEnvironment() {
    return null;
    }

    default Priority getPriority() {
    return getPriorityObject();
    }

    default Resolution getResolution() {
    return getResolutionObject();
    }

    default String getResolutionId() {
    Resolution r = getResolution();
    return r == null ? null : r.getId();
    }

    default Long getSecurityLevelId() {
    return null;
    }

    default Status getStatus() {
    return getStatusObject();
    }

    default String getStatusId() {
    Status s = getStatus();
    return s == null ? null : s.getId();
    }

    default java.util.Collection<Issue> getSubTaskObjects() {
    return null;
    }

    default boolean isCreated() {
    return getId() != null;
    }

    default boolean isEditable() {
    return false;
    }
  default Long getLong(String name) {
      return null;
  }
  default java.sql.Timestamp getTimestamp(String name) {
      return null;
  }
}
