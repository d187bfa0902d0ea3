/*
 * Base for link factories that list structures as links to the Structure Board. getLinks first
 * checks the manager's lifecycle. It returns no links when getSingleViewableStructureId gives a
 * non-null id for the user, and otherwise delegates to getLinks0. Subclasses call createLink to
 * build each link.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.services.BackendBasedStructureManager;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractStructureLinkFactory extends AbstractLinkFactory {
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
  public List<SimpleLink> getLinks(User user, Map<String, Object> contextMap) {
    try {
      // validateLifecycle is called only on a backend-based manager. A StructureStoppedException
      // from it, or from the calls after it, yields an empty list.
      if (myStructureManager instanceof BackendBasedStructureManager)
        ((BackendBasedStructureManager) myStructureManager).validateLifecycle();
      if (myStructureManager.getSingleViewableStructureId(user) != null)
        return Collections.emptyList();
      else
        return getLinks0(user, contextMap);
    } catch (StructureStoppedException e) {
      return Collections.emptyList();
    }
  }

  protected abstract List<SimpleLink> getLinks0(User user, Map<String, Object> contextMap);

  protected SimpleLinkImpl createLink(String baseUrl, Structure structure, StructureBoardOpenParams params) {
    final String nameLong = structure.getName();
    final String nameShort = StringUtils.abbreviate(nameLong, 40);
    String tooltip = structure.getDescription();
    // The reference comparison works because StringUtils.abbreviate returns the same string when
    // it is at most 40 characters long. When the name was shortened, the tooltip shows the full
    // name, followed by the description if that is not blank.
    if (nameShort != nameLong) {
      tooltip = tooltip.trim().isEmpty() ? nameLong : nameLong + " - " + tooltip;
    }
    String url = baseUrl + "/secure/StructureBoard.jspa?" + params.toUrlParams();
    // The link id is the prefix followed by the structure id; for example, prefix "s-" and id 12
    // give "s-12".
    return new SimpleLinkImpl(myIdPrefix + structure.getId(), nameShort, tooltip, null, null, url, null);
  }
}
