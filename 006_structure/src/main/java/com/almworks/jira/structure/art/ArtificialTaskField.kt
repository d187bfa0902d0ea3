/*
 * Describes each field an artificial task can carry: the id it is known by, the value type it
 * holds and where it is stored. Nineteen entries are stored as JSON fields and the last four
 * (summary, description, project, issue type) as generic fields, and each fieldId is distinct.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType
import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType.*

/**
 * Fields of an artificial task, with their field ids, value types and storage.
 */
enum class ArtificialTaskField(
    val fieldId: String,
    val typeId: ArtificialTaskFieldValueType,
    val storage: Storage
) {

    // The first argument is the id that of() matches against, so it must stay unique across
    // entries.
    AFFECTED_VERSION_IDS("versions", LONGLIST, Storage.JSON_FIELD),
    ASSIGNEE_ID("assignee", USER, Storage.JSON_FIELD),
    COMMENT("comment", TEXT, Storage.JSON_FIELD),
    CREATOR("creator", USER, Storage.JSON_FIELD),
    COMPONENT_IDS("components", LONGLIST, Storage.JSON_FIELD),
    CREATED("created", DATETIME, Storage.JSON_FIELD),
    DUEDATE("duedate", DATE, Storage.JSON_FIELD),
    ENVIRONMENT("environment", TEXT, Storage.JSON_FIELD),
    FIX_VERSION_IDS("fixVersions", LONGLIST, Storage.JSON_FIELD),
    ORIGINAL_ESTIMATE("timeoriginalestimate", DURATION, Storage.JSON_FIELD),
    PRIORITY_ID("priority", STRING, Storage.JSON_FIELD),
    REMAINING_ESTIMATE("timeestimate", DURATION, Storage.JSON_FIELD),
    REPORTER_ID("reporter", USER, Storage.JSON_FIELD),
    RESOLUTION_DATE("resolutionDate", DATETIME, Storage.JSON_FIELD),
    RESOLUTION_ID("resolutionId", STRING, Storage.JSON_FIELD),
    STATUS_ID("status", STRING, Storage.JSON_FIELD),
    TIMESPENT("timespent", DURATION, Storage.JSON_FIELD),
    UPDATED("updated", DATETIME, Storage.JSON_FIELD),
    LABELS("labels", STRINGLIST, Storage.JSON_FIELD),

    NAME("summary", STRING, Storage.GENERIC_FIELD),
    DESCRIPTION("description", STRING, Storage.GENERIC_FIELD),
    PROJECT_ID("project", LONG, Storage.GENERIC_FIELD),
    ISSUETYPE_ID("issuetype", LONG, Storage.GENERIC_FIELD);

    companion object {
        /**
         * Scans the entries by fieldId, not by enum name, and returns null when none match;
         * of("summary") gives NAME while of("NAME") gives null.
         */
        fun of(name: String): ArtificialTaskField? {
            return entries.find { it.fieldId == name }
        }
    }
}
