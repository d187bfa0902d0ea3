/*
 * Finds the issue link type whose style is "jira_gh_epic_story" through the link type manager,
 * returning null when issue linking is disabled or no such type exists. A found type is cached for
 * all later calls. A miss is not cached, so each later call repeats the lookup. The warnings about
 * several candidates or about none are logged only until one lookup has completed.
 */
package com.almworks.jira.structure.services.gh;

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
  /**
   * Null until a lookup gets past the linking check, then true or false by its outcome; it serves
   * only to silence repeat warnings.
   */
  private Boolean myResolved;
  private IssueLinkType myEpicLinkType;

  public EpicLinkTypeGuesser(IssueLinkTypeManager linkTypeManager, IssueLinkManager linkManager) {
    myLinkTypeManager = linkTypeManager;
    myLinkManager = linkManager;
  }

  public synchronized IssueLinkType getEpicLinkType() {
    if (myEpicLinkType != null)
      return myEpicLinkType;
    if (!myLinkManager.isLinkingEnabled())
      return null;
    IssueLinkType epicLinkType = null;
    Collection<IssueLinkType> linkTypes = myLinkTypeManager.getIssueLinkTypesByStyle("jira_gh_epic_story");
    if (!linkTypes.isEmpty()) {
      // the first link type of the epic style is taken
      epicLinkType = linkTypes.iterator().next();
      if (linkTypes.size() > 1) {
        if (myResolved == null)
          logger.warn(linkTypes.size() + " GreenHopper epic link types found, selected link type " + epicLinkType.getId() + " (" + epicLinkType.getName() + ")");
      }
    }
    if (myResolved == null && epicLinkType == null) {
      logger.warn("Cannot find GH Epic link type");
    } else if (epicLinkType != null) {
      logger.debug("GH Epic link type is " + epicLinkType.getId() + " (" + epicLinkType.getName() + ")");
    }
    myEpicLinkType = epicLinkType;
    myResolved = epicLinkType != null;
    return myEpicLinkType;
  }
}
