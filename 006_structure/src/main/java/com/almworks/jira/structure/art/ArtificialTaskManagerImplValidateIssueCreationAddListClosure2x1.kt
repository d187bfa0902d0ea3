/*
 * A one-argument function that adds an array of strings as custom field cfId on the captured input
 * parameters and returns the call's result.
 */
package com.almworks.jira.structure.art

import com.atlassian.jira.issue.IssueInputParameters

import kotlin.jvm.internal.Lambda

internal class ArtificialTaskManagerImplValidateIssueCreationAddListClosure2x1(
    private val iip: IssueInputParameters,
    private val cfId: Long
) :
    Lambda<IssueInputParameters>(1),
    (Array<String?>?) -> IssueInputParameters {
    /**
     * Non-null arrays are spread as the call's varargs.
     */
    override fun invoke(values: Array<String?>?): IssueInputParameters = if (values != null) {
        iip.addCustomFieldValue(cfId, *values)
    } else {
        // A null array is sent as a single null string, not as an empty list of values.
        iip.addCustomFieldValue(cfId, null as String?)
    }
}
