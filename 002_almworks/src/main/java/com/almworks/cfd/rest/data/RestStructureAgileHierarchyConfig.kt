package com.almworks.cfd.rest.data

import com.almworks.jira.structure.api.rest.RestAttributeSpec

/**
 * The agile hierarchy settings of a flow chart: the attributes read per issue, the issue types
 * estimated and scoped, the target date (ISO date text) and the training period in days.
 */
open class RestStructureAgileHierarchyConfig {
    /**
     * The class is open so that RestCfdGadgetParametersRequest can inherit these fields.
     */
    var teamAttributeSpec: RestAttributeSpec? = null
    var whenAppearedAttributeSpec: RestAttributeSpec? = null
    var whenWorkStartedAttributeSpec: RestAttributeSpec? = null
    var whenCompletedAttributeSpec: RestAttributeSpec? = null
    var estimationIssueTypes: List<String>? = null
    var scopeIssueTypes: List<String>? = null
    var targetDate: String? = null
    /**
     * Whole days; null when the request omits it.
     */
    var trainingPeriod: Int? = null
}
