/*
 * Finds the epic-story issue link type by its style and caches it once found. A missing type is
 * not cached, so each later call queries the link type manager again until one appears. myResolved
 * limits the warnings to the first call.
 */
package com.almworks.jira.structure.agile;

import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EpicLinkTypeGuesser {
  private static final Logger logger = LoggerFactory.getLogger(EpicLinkTypeGuesser.class);

  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueLinkManager myLinkManager;
  /**
   * null before the first completed lookup, then whether the latest lookup found a type; it only
   * decides whether to warn.
   */
  private Boolean myResolved;
  private IssueLinkType myEpicLinkType;

  public EpicLinkTypeGuesser(IssueLinkTypeManager linkTypeManager, IssueLinkManager linkManager) {
    myLinkTypeManager = linkTypeManager;
    myLinkManager = linkManager;
  }

  @Nullable
  public synchronized IssueLinkType getEpicLinkType() {
    if (myEpicLinkType != null)
      return myEpicLinkType;
    // With issue linking disabled nothing is looked up and myResolved is left untouched.
    if (!myLinkManager.isLinkingEnabled())
      return null;
    IssueLinkType epicLinkType = null;
    final Collection<IssueLinkType> linkTypes = myLinkTypeManager.getIssueLinkTypesByStyle("jira_gh_epic_story");
    if (!linkTypes.isEmpty()) {
      epicLinkType = linkTypes.iterator().next();
      // When several types share the style, the first from the collection is used, and the count
      // is reported only on the first lookup.
      if (linkTypes.size() > 1 && myResolved == null) {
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
