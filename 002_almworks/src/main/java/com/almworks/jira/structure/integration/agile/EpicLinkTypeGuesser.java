/*
 * Finds the epic-story issue link type by its link style and caches the first match. The lookup is
 * skipped while issue linking is disabled. A miss is not cached, so each later call searches
 * again. myResolved stays null until the first completed lookup, so the warnings about several or
 * no matching types appear only on that first attempt.
 */
package com.almworks.jira.structure.integration.agile;

import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EpicLinkTypeGuesser {
  private static final Logger logger = LoggerFactory.getLogger(EpicLinkTypeGuesser.class);

  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueLinkManager myLinkManager;

  private Boolean myResolved;
  private IssueLinkType myEpicLinkType;

  public EpicLinkTypeGuesser(IssueLinkTypeManager linkTypeManager, IssueLinkManager linkManager) {
    myLinkTypeManager = linkTypeManager;
    myLinkManager = linkManager;
  }

  public synchronized IssueLinkType getEpicLinkType() {
    if (myEpicLinkType != null) return myEpicLinkType;
    // Disabled linking returns null without touching myResolved, so the first real lookup can
    // still warn.
    if (!myLinkManager.isLinkingEnabled()) return null;
    IssueLinkType epicLinkType = null;
    Collection<IssueLinkType> linkTypes = myLinkTypeManager.getIssueLinkTypesByStyle("jira_gh_epic_story");
    if (!linkTypes.isEmpty()) {
      // With several matches the collection's iteration order decides; e.g. 2 matches logs a
      // warning and keeps the first.
      epicLinkType = linkTypes.iterator().next();
      if (linkTypes.size() > 1 && myResolved == null)
        logger.warn(linkTypes.size() + " GreenHopper epic link types found, selected link type " + epicLinkType.getId() + " (" + epicLinkType.getName() + ")");
    }
    if (myResolved == null && epicLinkType == null)
      logger.warn("Cannot find GH Epic link type");
    else if (epicLinkType != null)
      logger.debug("GH Epic link type is " + epicLinkType.getId() + " (" + epicLinkType.getName() + ")");
    myEpicLinkType = epicLinkType;
    // Becomes false after a miss, which silences the "Cannot find" warning on retries.
    myResolved = epicLinkType != null;
    return myEpicLinkType;
  }
}
