/*
 * Subtype of the create request that adds no fields of its own.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.atlassian.annotations.PublicApi

@PublicApi
interface SnapshotBaselineCreateRequest : RestBaselineCreateRequest
