/*
 * Base for actions that work on one structure chosen by an id bound through setId. initAction sets
 * the manage page as the return target, redirects when the id is not positive, and then
 * loadStructure fetches the structure at the level given by getRequiredStructurePermissionLevel,
 * which is ADMIN unless a subclass overrides it. readStructureData copies name, description and
 * owner into fields that the getters expose to the view. The issue count is computed lazily and
 * cached.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public abstract class ManageSelectedStructureActionSupport extends ManageStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(ManageSelectedStructureActionSupport.class);

  protected long myStructureId;
  protected Structure myStructure;
  protected String myName = "";
  protected String myDescription = "";
  protected PermissionSubject myOwner;
  /**
   * -1 means not computed yet; getIssueCount keeps the first size that succeeds.
   */
  private int myIssueCount = -1;

  public ManageSelectedStructureActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
  }

  protected void initAction() throws ResultException {
    setManageStructureAsReturnUrl();
    // An id of 0 or less means no structure was picked, so the request goes to the redirect target
    // and nothing is loaded.
    if (myStructureId <= 0)
      throw new ResultException(getRedirect());
    loadStructure();
  }

  protected void loadStructure() throws ResultException {
    User user = myHelper.getUser();
    boolean admin = isAdmin();
    try {
      myStructure = myStructureManager.getStructure(myStructureId, user, getRequiredStructurePermissionLevel(), false);
    } catch (StructureException e) {
      // A non-admin who can still view the structure is told access is lacking; admins, and users
      // without view access, get the not-found message.
      if (!admin && myStructureManager.isAccessible(myStructureId, user, PermissionLevel.VIEW, false))
        throw new ResultException("error", getText("s.manage.edit.noaccess", String.valueOf(myStructureId)));
      throw new ResultException("error", getText("s.manage.edit.notfound", String.valueOf(myStructureId)));
    }
    assert myStructureId == myStructure.getId();
  }

  protected PermissionLevel getRequiredStructurePermissionLevel() {
    return PermissionLevel.ADMIN;
  }

  public long getId() {
    return myStructureId;
  }

  public void setId(long id) {
    myStructureId = id;
  }

  protected void readStructureData() {
    // nn turns null into "", so the view always gets strings.
    myName = Util.nn(myStructure.getName());
    myDescription = Util.nn(myStructure.getDescription());
    myOwner = myStructure.getOwner();
  }

  protected void requireStructureUnarchived() throws ResultException {
    if (myStructure != null) {
      if (myStructure.isArchived())
        throw new ResultException(ERROR, getText("s.manage.perm.error.archived"));
    }
  }

  /**
   * With no structure, or when the forest cannot be read, this returns 0 without caching it, so a
   * later call tries again.
   */
  public int getIssueCount() {
    if (myIssueCount >= 0)
      return myIssueCount;
    Structure s = myStructure;
    if (s == null)
      return 0;
    try {
      myIssueCount = s.getForest(getLoggedInUser(), false).size();
    } catch (StructureException e) {
      logger.warn("error calculating forest size for structure " + s, e);
      return 0;
    }
    return myIssueCount;
  }

  protected void requireSynchronizationAllowed() throws ResultException {
    if (!isSynchronizationAllowed())
      throw new ResultException("securitybreach");
  }

  /**
   * Loads the structure itself when called before initAction. It requires both admin rights on the
   * structure and the plugin's synchronization permission for the current user.
   */
  public boolean isSynchronizationAllowed() throws ResultException {
    if (myStructure == null)
      loadStructure();
    return canAdmin(myStructure) && myHelper.isSynchronizationAllowed(myHelper.getUser());
  }

  public String getName() {
    return myName;
  }

  public String getDescription() {
    return myDescription;
  }

  public PermissionSubject getOwner() {
    return myOwner;
  }

  public boolean isArchived() {
    return myStructure != null && myStructure.isArchived();
  }

  public Structure getStructure() {
    return myStructure;
  }

  protected void updateCurrentStructureInCookie() {
    Util.updateCurrentStructureInCookie(myStructureId, request);
  }
}
