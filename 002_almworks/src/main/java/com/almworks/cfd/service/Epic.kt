/*
 * Immutable value for an epic that implements Task, recording its state and the identities of its
 * stories.
 */
package com.almworks.cfd.service

import com.almworks.jira.structure.api.item.ItemIdentity

/**
 * Equality compares all five fields, and stories, being a Set, holds each story identity at most
 * once.
 */
data class Epic(override val id: ItemIdentity,
                         override val friendlyId: String,
                         override val teamId: String,
                         val state: IssueState,
                         val stories: Set<ItemIdentity>) : Task
