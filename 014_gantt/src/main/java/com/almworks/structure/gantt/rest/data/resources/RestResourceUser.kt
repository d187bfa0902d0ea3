package com.almworks.structure.gantt.rest.data.resources

import com.atlassian.annotations.PublicApi

/**
 * A nested object to represent Resource user.
 */
@PublicApi
interface RestResourceUser {
    val name: String
    /**
     * userKey and name are separate fields and each should be kept.
     */
    val userKey: String
    val displayName: String
    val profileUrl: String
    val avatarUrl: String
}
