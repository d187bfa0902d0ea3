/*
 * Shared base for actions that work on one structure chosen by id. The id arrives through setId,
 * and initAction points the return URL at structure management, redirects when the id is not
 * positive, and loads the structure at the level given by getRequiredStructurePermissionLevel
 * (ADMIN unless overridden). readStructureData then copies name, description and owner into fields
 * that views read through the getters.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * <p>
 * Provides common action methods for 1 selected structure management.
 * </p>
 */
public abstract class ManageSelectedStructureActionSupport extends ManageStructureActionSupport {
  private final static Logger logger = LoggerFactory.getLogger(ManageSelectedStructureActionSupport.class);

  private final StructureRecentsManager myRecentsManager;

  protected long myStructureId;
  protected Structure myStructure;
  protected String myName = "";
  protected String myDescription = "";
  protected PermissionSubject myOwner;
  /**
   * -1 marks the skeleton row count as not yet computed; after a successful computation the value
   * is cached here.
   */
  private int myRowCount = -1;


  public ManageSelectedStructureActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
    myRecentsManager = recentsManager;
  }

  protected void initAction() throws ResultException {
    setManageStructureAsReturnUrl();

    if(myStructureId <= 0)
      throw new ResultException(getRedirect());

    loadStructure();
  }

  /**
   * Failure messages are chosen by who is asking. A non-admin who can still view the structure is
   * told access is lacking; admins, and users who cannot view it, get "not found" with the id.
   */
  protected void loadStructure() throws ResultException {
    boolean admin = isAdmin();
    try {
      myStructure = myStructureManager.getStructure(myStructureId, getRequiredStructurePermissionLevel());
    } catch(StructureException e) {
      if (!admin && myStructureManager.isAccessible(myStructureId, PermissionLevel.VIEW))
        throw new ResultException("error", getText("s.manage.edit.noaccess", String.valueOf(myStructureId)));
      else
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
    myName = StructureUtil.nn(myStructure.getName());
    myDescription = StructureUtil.nn(myStructure.getDescription());
    ApplicationUser owner = myStructure.getOwner();
    // A structure without an owner leaves myOwner null; otherwise the owner is wrapped as a JIRA
    // user subject.
    myOwner = owner == null ? null : new PermissionSubject.JiraUser(owner);
  }

  protected void requireStructureUnarchived() throws ResultException {
    if (myStructure != null && myStructure.isArchived()) {
      throw new ResultException("error", getText("s.manage.perm.error.archived"));
    }
  }


  /**
   * Counts rows in the unsecured skeleton forest of the structure and caches the result. A missing
   * structure or a failed lookup returns 0 without caching, so a later call tries again.
   */
  public int getUnsecuredSkeletonRowCount(ForestService forestService) {
    if(myRowCount >= 0) {
      return myRowCount;
    }
    Structure s = myStructure;
    if(s == null)
      return 0;
    try {
      ForestSpec unsecuredSkeletonSpec = ForestSpec.builder().setStructureId(s.getId()).setSecured(false).setSkeleton(true).build();
      myRowCount = forestService.getForestSource(unsecuredSkeletonSpec).getLatest().getForest().size();
    } catch(StructureException e) {
      logger.warn("error calculating forest size for structure " + s, e);
      return 0;
    }
    return myRowCount;
  }

  protected void requireSynchronizationAllowed() throws ResultException {
    if (!isSynchronizationAllowed()) throw new ResultException("securitybreach");
  }

  /**
   * Loads the structure first if no action step has done so, which can raise the same
   * ResultException as loadStructure. Both structure admin rights and the helper's synchronization
   * permission are required.
   */
  public boolean isSynchronizationAllowed() throws ResultException {
    if (myStructure == null) {
      loadStructure();
    }
    return canAdmin(myStructure)
      && myHelper.isSynchronizationAllowed(myHelper.getUser());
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

  public StructureInfo getStructure() {
    return new StructureInfo(myStructure);
  }

  /**
   * Records the structure in the current user's recents list.
   */
  protected void updateCurrentStructureInCookie() {
    myRecentsManager.markStructureRecent(StructureAuth.getUser(), myStructureId);
  }
}
