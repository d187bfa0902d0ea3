/*
 * Base for web-fragment context providers that put a shared "util" helper and a structure into the
 * template context. Subclasses choose only the structure id through getStructureId.
 * getContextStructure turns that id into a structure the user may view. If the lookup throws
 * StructureException or StructureStoppedException, it returns a placeholder, so the page gets an
 * object to render instead of an error.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.services.ManagerBackedStructure;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StructureContextProvider extends AbstractJiraContextProvider {
  private static final Logger logger = LoggerFactory.getLogger(DefaultStructureContextProvider.class);

  protected final StructureConfiguration myConfiguration;
  protected final StructureManager myStructureManager;

  public StructureContextProvider(StructureConfiguration configuration, StructureManager structureManager) {
    myConfiguration = configuration;
    myStructureManager = structureManager;
  }

  public Map getContextMap(User user, JiraHelper jiraHelper) {
    Map<String, Object> r = new HashMap<String, Object>();
    r.put("util", Util.INSTANCE);
    r.put("structure", getContextStructure(user, jiraHelper));
    return r;
  }

  @NotNull
  protected Structure getContextStructure(User user, JiraHelper jiraHelper) {
    // Declared outside the try so the catch blocks can put the id on the fallback; if
    // getStructureId itself throws a caught exception, the fallback gets id 0.
    long sid = 0;
    try {
      sid = getStructureId(user, jiraHelper);
      if (sid <= 0) {
        logger.warn(this + " cannot provide structure " + sid + " for user " + user);
        // A non-positive id is logged and replaced by 1 rather than rejected, e.g. -5 becomes 1.
        sid = 1;
      }
      // Asks the manager for the structure at VIEW permission for this user.
      return myStructureManager.getStructure(sid, user, PermissionLevel.VIEW, false);
    } catch (StructureException e) {
      logger.warn("cannot retrieve structure " + sid + " for user " + user);
      return createFallbackStructure(sid);
    } catch (StructureStoppedException e) {
      return createFallbackStructure(sid);
    }
  }

  /**
   * Builds a new structure object carrying the requested id and the name "?" so templates still
   * have an id and a name to show.
   */
  private Structure createFallbackStructure(long sid) {
    Structure structure = ManagerBackedStructure.createNew(myStructureManager);
    structure.setId(sid);
    structure.setName("?");
    return structure;
  }

  protected abstract long getStructureId(User user, JiraHelper jiraHelper);

}
