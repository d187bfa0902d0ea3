/*
 * Builds the structure board menu. The current user's recent structures come first; the remaining
 * slots are then filled with structures the user may view, ordered by popularity. A LinkedHashMap
 * keyed by structure id keeps insertion order and stops any structure from appearing twice. Both
 * steps share one size limit, so the menu never exceeds it.
 */
package com.almworks.jira.structure.webelements.menu;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StructureBoardLinkFactory extends AbstractStructureLinkFactory {
  private static final String ID_PREFIX = "wi-structure-recent-";

  private final StructureRecentsManager myRecentsManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final ApplicationProperties myApplicationProperties;

  public StructureBoardLinkFactory(VelocityRequestContextFactory velocityRequestContextFactory,
    StructureManager structureManager, StructureRecentsManager recentsManager, StructureFavoriteManager favoriteManager,
    ApplicationProperties applicationProperties)
  {
    super(velocityRequestContextFactory, structureManager, ID_PREFIX);
    myRecentsManager = recentsManager;
    myFavoriteManager = favoriteManager;
    myApplicationProperties = applicationProperties;
  }

  @Override
  protected List<SimpleLink> getLinks0(Map<String, Object> contextMap) {
    // This uses the same limit rule as the favorites menu: half the dropdown maximum, at least 4.
    int maxItems = Math.max(4, Util.getMaxDropdownItems(myApplicationProperties) / 2);
    String baseUrl = getBaseUrl();
    Map<Long, SimpleLink> map = new LinkedHashMap<Long, SimpleLink>();
    // Recents are added first, so they keep the top positions in their own order; addViewable only
    // fills what is left.
    addRecents(map, maxItems, baseUrl);
    addViewable(map, maxItems, baseUrl);
    return new ArrayList<SimpleLink>(map.values());
  }

  private void addRecents(Map<Long, SimpleLink> links, int maxItems, String baseUrl) {
    if (links.size() >= maxItems) return;
    List<Structure> recents = myRecentsManager.getRecentStructures(StructureAuth.getUser());
    for (Structure structure: recents) {
      if (links.size() >= maxItems) break;
      long structureId = structure.getId();
      // A repeated id among the recents replaces the link but keeps its first position and does
      // not increase the size.
      links.put(structureId, createLink(baseUrl, structure));
    }
  }

  private void addViewable(Map<Long, SimpleLink> links, int maxItems, String baseUrl) {
    if (links.size() >= maxItems) return;
    List<Structure> structures = myStructureManager.getAllStructures(PermissionLevel.VIEW);
    // The return value of sortByPopularity is not used; the loop below iterates the same list
    // object.
    myFavoriteManager.sortByPopularity(structures, StructureAuth.getUser());
    for (Structure structure: structures) {
      if (links.size() >= maxItems) break;
      long structureId = structure.getId();
      // Structures already added from recents are skipped, so they neither move nor use a second
      // slot. For example, with a limit of 4, recents [A, B] and viewable [B, C, D, E], the result
      // is A, B, C, D.
      if (!links.containsKey(structureId)) {
        links.put(structureId, createLink(baseUrl, structure));
      }
    }
  }
}
