/*
 * Builds the structure board dropdown links, first from the "structures-04" cookie and then from
 * recently updated structures, up to a shared cap. A LinkedHashMap keyed by structure id holds the
 * links, so each structure appears once and the order is the order of first insertion. Cookie
 * entries therefore come before recents.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.util.ConglomerateCookie;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class StructureBoardLinkFactory extends AbstractStructureLinkFactory {
  private static final String ID_PREFIX = "wi-structure-recent-";

  public StructureBoardLinkFactory(VelocityRequestContextFactory velocityRequestContextFactory,
    StructureManager structureManager)
  {
    super(velocityRequestContextFactory, structureManager, ID_PREFIX);
  }

  @Override
  protected List<SimpleLink> getLinks0(User user, Map<String, Object> contextMap) {
    // The cap is half the dropdown maximum but never below 4; for example, 20 gives 10 and 6 gives
    // 4.
    int maxItems = Math.max(4, Util.getMaxDropdownItems() / 2);
    String baseUrl = getBaseUrl();

    Map<Long, SimpleLink> map = new LinkedHashMap<Long, SimpleLink>();
    HttpServletRequest request = getRequest(contextMap);
    // The current structure is excluded only from the recents; a cookie entry for it is still
    // listed.
    Long currentStructure = Util.getViewableCurrentStructure(request, user, myStructureManager);

    addFromCookie(map, maxItems, baseUrl, user, request);
    addRecents(map, maxItems, baseUrl, user, currentStructure);

    return new ArrayList<SimpleLink>(map.values());
  }

  private void addRecents(Map<Long, SimpleLink> map, int maxItems, String baseUrl, User user, Long currentStructure) {
    // The cookie entries may already fill the cap, in which case the recents lookup is skipped.
    if (map.size() >= maxItems)
      return;

    // maxItems structures are requested, but skips and duplicates can leave fewer new links.
    List<Structure> recentStructures = myStructureManager.getRecentlyUpdatedStructures(user, PermissionLevel.VIEW, maxItems);
    for (Structure structure : recentStructures) {
      if (map.size() >= maxItems)
        break;
      long id = structure.getId();
      // Unboxes currentStructure to compare it with the primitive id; the null check comes first
      // to avoid an exception.
      if (currentStructure != null && currentStructure == id)
        continue;
      StructureBoardOpenParams params = new StructureBoardOpenParams(id);
      SimpleLinkImpl link = createLink(baseUrl, structure, params);
      // If the cookie already added this id, put replaces that link with one built from plain
      // params and keeps the cookie entry's position.
      map.put(id, link);
    }
  }

  private void addFromCookie(Map<Long, SimpleLink> map, int maxItems, String baseUrl, User user,
    HttpServletRequest request)
  {
    // Without a request there is no cookie, so only recents are used.
    if (request == null)
      return;
    // from cookie; the first value is skipped
    ConglomerateCookie cookie = ConglomerateCookie.fromRequest("structures-04", request);
    List<String> values = cookie.getValues();
    for (int i = 1; i < values.size(); i++) {
      String s = values.get(i);
      if (map.size() >= maxItems)
        break;
      StructureBoardOpenParams params = new StructureBoardOpenParams(s);
      // Unparsable cookie values are skipped without affecting the cap.
      if (!params.isValid())
        continue;
      Long id = params.getStructure();
      Structure structure;
      try {
        structure = myStructureManager.getStructure(id, user, PermissionLevel.VIEW, false);
      } catch (StructureException e) {
        continue;
      }
      // Archived structures are left out of the dropdown.
      if (!structure.isArchived()) {
        SimpleLinkImpl link = createLink(baseUrl, structure, params);
        map.put(id, link);
      }
    }
  }
}
