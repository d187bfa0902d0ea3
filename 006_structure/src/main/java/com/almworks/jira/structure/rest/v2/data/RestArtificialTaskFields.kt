/*
 * Defines the string keys that task fields use in REST value maps. RestMemo.asValues stores the
 * memo name under REST_NAME and turns a "timetracking" param into the REST_REMAINING_ESTIMATE,
 * REST_ORIGINAL_ESTIMATE and REST_TIMESPENT keys.
 */
package com.almworks.jira.structure.rest.v2.data

const val REST_VERSIONS = "versions"
const val REST_PROJECT = "project"
/**
 * The memo name is stored under "summary", so a params entry with the same key, added later in
 * RestMemo.asValues, replaces it.
 */
const val REST_NAME = "summary"
const val REST_DESCRIPTION = "description"
const val REST_STRUCTURE = "owningStructure"
const val REST_DESCRIPTION_HTML = "descriptionHtml"
const val REST_ASSIGNEE = "assignee"
const val REST_COMMENT = "comment"
const val REST_COMPONENT_IDS = "components"
const val REST_CREATOR = "creator"
const val REST_CREATED = "created"
const val REST_DUEDATE = "duedate"
const val REST_ENVIRONMENT = "environment"
const val REST_FIX_VERSIONS = "fixVersions"
const val REST_ISSUETYPE_ID = "issuetype"
const val REST_ORIGINAL_ESTIMATE = "timeoriginalestimate"
const val REST_PRIORITY_ID = "priority"
const val REST_REMAINING_ESTIMATE = "timeestimate"
const val REST_RESPORTER_ID = "reporter"
const val REST_RESOLUTION_DATE = "resolutionDate"
const val REST_RESOLUTION_ID = "resolutionId"
const val REST_STATUS_ID = "status"
const val REST_TIMESPENT = "timespent"
const val REST_UPDATED = "updated"
const val REST_STORED_VALUES = "storedValues"

const val REST_LABELS = "labels"
