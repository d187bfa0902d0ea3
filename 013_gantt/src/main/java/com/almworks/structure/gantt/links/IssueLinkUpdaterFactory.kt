/*
 * Builds a LinkUpdater whose callbacks create and remove Jira issue links for Gantt dependency
 * components, and check the outcome of each step through IssueLinkManager. A creation callback is
 * guarded by a check that fails if any requested link already exists. It is followed by a check
 * that the link now exists, which reports a LINK_CREATED event. Removal uses a map that the fifth
 * callback fills before it deletes anything, so the delete lambda can only remove links that were
 * cached first. A check after removal fails if the link survives and otherwise reports
 * LINK_DELETED.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.event.JiraChangeType
import com.almworks.jira.structure.api.event.LinkChangeEvent
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.issue.link.IssueLink
import com.atlassian.jira.issue.link.IssueLinkManager
import org.slf4j.Logger
import java.util.concurrent.atomic.AtomicReference

/**
 * Jira link type id as a long, the form every IssueLinkManager call in this file takes.
 */
internal val JiraLinkType.longLinkType get() = linkTypeId.longId

class IssueLinkUpdaterFactory(
    internal val i18n: I18n,
    private val configHelper: LinkConfigHelper,
    internal val issueLinkManager: IssueLinkManager,
    private val eventBridge: IssueEventBridge
) {
    /**
     * Internal, like i18n and issueLinkManager, so the closure classes in this package can log and
     * translate through the factory.
     */
    internal val log: Logger by logger()

    /**
     * Each call makes a fresh cache, so separate updaters never see each other's cached links.
     */
    fun create(): LinkUpdater<JiraLinkType> {
        // Links resolved before removal, shared between the delete steps
        val cachedLinks = AtomicReference<Map<DirectedLinkComponent<JiraLinkType>, IssueLink>?>(emptyMap())
        // The arguments are, in order: create, check all before creating, check after creating,
        // remove, cache before removing, check after removing, and two callbacks that do nothing.
        return LinkUpdater(
            i18n,
            configHelper,
            { (source, target, jiraLinkType), _ ->
                issueLinkManager.createIssueLink(
                    source.itemId.longId,
                    target.itemId.longId,
                    jiraLinkType.longLinkType,
                    null as Long?,
                    StructureAuth.getUser()
                )
            },
            { components, _ ->
                components.firstOrNull { (source, target, jiraLinkType) ->
                    issueLinkManager.getIssueLink(
                        source.itemId.longId,
                        target.itemId.longId,
                        jiraLinkType.longLinkType
                    ) != null
                }?.let {
                    // Only the first component that already has a link is logged and reported; if
                    // none has a link, the lambda yields null and creation is not blocked.
                    log.debug {
                        "preCreateAll failed: issueToIssue: ${it.issueToIssue}; linkType: ${it.linkType}; source: ${it.source}; target: ${it.target}"
                    }
                    Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.dependency.create.preexisted"))
                }
            },
            { (source, target, jiraLinkType), _ ->
                val link = issueLinkManager.getIssueLink(
                    source.itemId.longId,
                    target.itemId.longId,
                    jiraLinkType.longLinkType
                )
                // The link is looked up again after creation, and the event is only reported when
                // the lookup finds it.
                if (link != null) {
                    eventBridge.reportEvent(
                        LinkChangeEvent(
                            JiraChangeType.LINK_CREATED,
                            jiraLinkType.longLinkType,
                            source.itemId.longId,
                            target.itemId.longId
                        )
                    )
                    // Null means this step raised no error.
                    null
                } else {
                    log.debug {
                        "postCreate failed. source: $source; target: $target; typeId: $jiraLinkType"
                    }
                    Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.dependency.create.not-created"))
                }
            },
            { component ->
                cachedLinks.get()?.get(component)?.let {
                    // A component missing from the cache, or a null cache, removes nothing and
                    // fails silently.
                    issueLinkManager.removeIssueLink(it, StructureAuth.getUser())
                }
            },
            IssueLinkUpdaterFactoryCreateClosure5(cachedLinks, this),
            { (source, target, jiraLinkType), _ ->
                issueLinkManager.getIssueLink(
                    source.itemId.longId,
                    target.itemId.longId,
                    jiraLinkType.longLinkType
                )?.let {
                    // The message is built by a lambda object, so the string is only formatted
                    // when debug logging is enabled.
                    log.debug(IssueLinkUpdaterFactoryCreateClosure6x1(source, target, jiraLinkType))
                    // A link still found after removal means the delete did not take effect; no
                    // LINK_DELETED event is sent in that case.
                    Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.update.dependency.remove.still-exists"))
                } ?: let {
                    eventBridge.reportEvent(
                        LinkChangeEvent(
                            JiraChangeType.LINK_DELETED,
                            jiraLinkType.longLinkType,
                            source.itemId.longId,
                            target.itemId.longId
                        )
                    )
                    null
                }
            },
            IssueLinkUpdaterFactoryCreateClosure7(),
            IssueLinkUpdaterFactoryCreateClosure8()
        )
    }
}
