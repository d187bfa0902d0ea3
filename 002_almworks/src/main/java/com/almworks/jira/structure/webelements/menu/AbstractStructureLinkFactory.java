/*
 * Base for factories that show structures as menu links. getLinks runs the subclass's getLinks0
 * inside StructureAuth.sudo for the given user, so subclasses read the user through
 * StructureAuth.getUser() rather than from a parameter. A StructureStoppedException during that
 * call yields an empty list. Subclasses choose which structures appear and in what order;
 * createLink turns each one into a link to its structure board.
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

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

abstract class AbstractStructureLinkFactory extends AbstractLinkFactory {
  protected final StructureManager myStructureManager;
  private final String myIdPrefix;

  public AbstractStructureLinkFactory(VelocityRequestContextFactory velocityRequestContextFactory,
    StructureManager structureManager, String idPrefix)
  {
    super(velocityRequestContextFactory);
    myStructureManager = structureManager;
    myIdPrefix = idPrefix;
  }

  @Override
  public List<SimpleLink> getLinks(@Nullable ApplicationUser user, @Nullable final Map<String, Object> contextMap) {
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
   * contextMap may be null, since getLinks passes it through unchecked.
   */
  protected abstract List<SimpleLink> getLinks0(Map<String, Object> contextMap);

  protected SimpleLinkImpl createLink(String baseUrl, Structure structure) {
    // abbreviate keeps at most 40 characters, counting the "..." it appends, so the full text goes
    // into the tooltip from getStructureTooltip.
    String shortName = StringUtils.abbreviate(structure.getName(), 40);
    String longName = Util.getStructureTooltip(structure);
    // For example, with prefix "wi-structure-recent-" and structure id 12, the link id is
    // "wi-structure-recent-12" and the URL is base + "/secure/StructureBoard.jspa?s=12".
    String url = baseUrl + "/secure/StructureBoard.jspa?s=" + structure.getId();
    return new SimpleLinkImpl(myIdPrefix + structure.getId(), shortName, longName, null, null, url, null);
  }
}
