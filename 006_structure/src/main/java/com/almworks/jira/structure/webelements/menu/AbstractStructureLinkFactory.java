/*
 * Base for link factories that produce menu links to structure boards. getLinks runs the
 * subclass's getLinks0 under StructureAuth.sudo for the given user, and returns an empty list when
 * Structure is stopped. createLink turns one structure into a link with a shortened label, a
 * tooltip and a board URL.
 */
package com.almworks.jira.structure.webelements.menu;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

abstract class AbstractStructureLinkFactory extends AbstractLinkFactory {
  protected final StructureManager myStructureManager;
  private final String myIdPrefix;

  public AbstractStructureLinkFactory(VelocityRequestContextFactory velocityRequestContextFactory, StructureManager structureManager, String idPrefix) {
    super(velocityRequestContextFactory);
    myStructureManager = structureManager;
    myIdPrefix = idPrefix;
  }

  @Override
  public List<SimpleLink> getLinks(ApplicationUser user, final Map<String, Object> contextMap) {
    try {
      return StructureAuth.sudo(user, false, new SimpleCallable<List<SimpleLink>>() {
        @Override
        public List<SimpleLink> call() {
          return getLinks0(contextMap);
        }
      });
    } catch (StructureStoppedException e) {
      return Collections.emptyList();
    }
  }

  /**
   * Implemented by subclasses and always invoked inside the sudo call made by getLinks.
   */
  protected abstract List<SimpleLink> getLinks0(Map<String,Object> contextMap);

  protected SimpleLinkImpl createLink(String baseUrl, Structure structure) {
    // Names longer than 40 characters are cut to a total of 40 including the ellipsis, so a
    // 50-character name becomes its first 37 characters plus "...".
    String shortName = StringUtils.abbreviate(structure.getName(), 40);
    String longName = Util.getStructureTooltip(structure);
    // baseUrl is joined directly to a path that already begins with "/". The structure id goes
    // into the s query parameter, for example id 12 gives "/secure/StructureBoard.jspa?s=12".
    String url = baseUrl + "/secure/StructureBoard.jspa?s=" + structure.getId();
    // The link id is the subclass's prefix followed by the structure id, so links from different
    // factories differ by prefix.
    return new SimpleLinkImpl(myIdPrefix + structure.getId(), shortName, longName, null, null, url, null);
  }

}
