/*
 * Defines a generic contract that combines two values of one parameter type into one.
 */
package com.almworks.structure.gantt.estimate

interface IssueParametersMerger<IssueParameters> {
    fun merge(params1: IssueParameters, params2: IssueParameters): IssueParameters
}
