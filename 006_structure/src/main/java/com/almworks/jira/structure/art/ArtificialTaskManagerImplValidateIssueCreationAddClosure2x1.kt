/*
 * A one-argument function that adds one string, possibly null, as custom field cfId on the
 * captured input parameters and returns the call's result.
 */
package com.almworks.jira.structure.art

import com.atlassian.jira.issue.IssueInputParameters

import kotlin.jvm.internal.Lambda

internal class ArtificialTaskManagerImplValidateIssueCreationAddClosure2x1(
    private val iip: IssueInputParameters,
    private val cfId: Long
) :
    Lambda<IssueInputParameters>(1),
    (String?) -> IssueInputParameters {
    override fun invoke(value: String?): IssueInputParameters = iip.addCustomFieldValue(cfId, value)
}
