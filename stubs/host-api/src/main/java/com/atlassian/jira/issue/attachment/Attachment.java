/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import org.ofbiz.core.entity.GenericValue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/** An attachment row; its fields live in its generic value, as in the host's entity store. */
public class Attachment {
    private final GenericValue genericValue;
    private final Issue issue;

    public Attachment(Long id, Issue issue, String filename, String mimetype, Long filesize, String authorKey, Timestamp created) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", id);
        fields.put("issue", issue.getId());
        fields.put("filename", filename);
        fields.put("mimetype", mimetype);
        fields.put("filesize", filesize);
        fields.put("author", authorKey);
        fields.put("created", created);
        this.genericValue = new GenericValue("FileAttachment", fields);
        this.issue = issue;
    }

    public GenericValue getGenericValue() {
        return genericValue;
    }

    public Long getId() {
        return genericValue.getLong("id");
    }

    public String getFilename() {
        return genericValue.getString("filename");
    }

    public String getMimetype() {
        return genericValue.getString("mimetype");
    }

    public Long getFilesize() {
        return genericValue.getLong("filesize");
    }

    public String getAuthorKey() {
        return genericValue.getString("author");
    }

    public Timestamp getCreated() {
        return (Timestamp) genericValue.get("created");
    }

    public Issue getIssueObject() {
        return issue;
    }

    /** The "thumbnailable" flag of the row: null until someone decides, 1 for yes. */
    public Boolean isThumbnailable() {
        // The constructor sets no thumbnailable field, so this stub always gives null; Jira reads
        // the stored flag.
        Long flag = genericValue.getLong("thumbnailable");
        return flag == null ? null : flag == 1;
    }
}
