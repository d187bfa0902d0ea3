/*
 * Serves both creating and editing a structure. An id of 0 creates a fresh structure owned by the
 * current user; any other id loads an existing one the user may administer. Without the confirm
 * flag the form fields are filled from the structure and INPUT is returned. With it, after the
 * XSRF check, the values bound through the setters are written to the structure, saved and then
 * redirected, optionally to the board. getInheritableStructures offers other structures as
 * permission sources but drops those whose ApplyStructure rules lead back to this one.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureFavoriteManager;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.google.common.collect.Iterables;
import com.opensymphony.util.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public class EditStructure extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(EditStructure.class);

  /**
   * Bound from the request: false means show the form, true means apply the submitted values.
   */
  private boolean myConfirm;
  /**
   * Permission rules in PermissionRule's encoded text form; empty decodes to no rules at all.
   */
  private String myPermissions = "";
  /**
   * User name for a new owner; applied only for admins, and an empty or unknown name keeps the
   * current owner.
   */
  private String myNewOwner = "";
  private boolean myFavorite;
  private boolean myEditRequiresParentPermission = false;
  /**
   * This flag and the next two are only stored and exposed here for the view; no logic in this
   * class reads them.
   */
  private boolean myJustCopied = false;
  private boolean myJustCloned = false;
  private boolean mySyncCopyError = false;

  private final StructureFavoriteManager myFavoriteManager;
  private final StructureSyncManager mySyncManager;

  public EditStructure(StructureManager structureManager, StructurePluginHelper helper, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager, StructureFavoriteManager favoriteManager, StructureSyncManager syncManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
    myFavoriteManager = favoriteManager;
    mySyncManager = syncManager;
  }

  @Override
  protected String action() throws ResultException {
    requireStructureAccessible();
    initAction();

    if (!isConfirm()) {
      readStructureData();
      return INPUT;
    } else {
      requireXsrfChecked();
      updateStructure();
      // Called after updateStructure, so the id it puts in the board URL is read after
      // saveChanges, as the favorite and cookie updates also do.
      maybeOpenStructure();
      return getRedirect();
    }
  }

  private void maybeOpenStructure() {
    if (!StringUtils.isEmpty(getString("openStructure")) && myStructure != null)
      setDefaultReturnUrl("/secure/StructureBoard.jspa?s=" + myStructure.getId());
  }

  private void updateStructure() throws ResultException {
    try {
      validate();
      writeStructureData();
      // The setters above change only the structure object; saveChanges stores them, and a
      // StructureException from any step is turned into an error result by getUserText.
      myStructure.saveChanges(myHelper.getUser(), false);
      long id = myStructure.getId();
      myFavoriteManager.setFavorite(id, myHelper.getUser(), myFavorite);
      Util.updateCurrentStructureInCookie(id, request);
    } catch (StructureException e) {
      throw new ResultException(ERROR, getUserText(e));
    }
  }

  /**
   * Only the not-exists-or-not-accessible error gets its own message, naming the structure; every
   * other error uses the generic edit message with the exception text localized for the current
   * user.
   */
  private String getUserText(StructureException e) {
    switch(e.getError()) {
      case STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE:
        return getText("s.manage.perm.error.nostructure", e.getStructure());

      default:
        return getText("s.manage.edit.error", e.getLocalizedMessage(myHelper.getUser()));
    }
  }

  /**
   * Checks only confirmed submissions, so the first display of the form shows no errors; a null,
   * empty or whitespace-only name adds a field error on "name".
   */
  protected void doValidation() {
    if (!isConfirm()) return;
    String name = Util.nn(myName).trim();
    if (name.length() == 0) {
      addError("name", getText("s.manage.edit.noname"));
    }
  }

  @Override
  protected void readStructureData() {
    super.readStructureData();
    myPermissions = PermissionRule.encodePermissions(myStructure.getPermissions());
    myEditRequiresParentPermission = myStructure.isEditRequiresParentIssuePermission();
    // A new structure starts out marked as favorite; an existing one shows the user's current
    // favorite setting.
    myFavorite = isNew() || myFavoriteManager.isFavorite(myStructureId, myHelper.getUser());
  }

  /**
   * Fields are trimmed before they are set. A malformed permissions string throws a
   * ResultException here, which stops updateStructure before saveChanges, so nothing is stored.
   */
  private void writeStructureData() throws ResultException {
    myStructure.setName(Util.ntrim(myName));
    myStructure.setDescription(Util.ntrim(myDescription));
    myStructure.setPermissions(decodePermissions(myPermissions));
    myStructure.setEditRequiresParentIssuePermission(myEditRequiresParentPermission);
    if (isAdmin()) {
      changeStructureOwner(myNewOwner);
    }
  }

  /**
   * setOwner is called only for a resolvable user who differs from the current owner, so
   * resubmitting the same owner makes no change.
   */
  private void changeStructureOwner(String userName) {
    PermissionSubject owner = getPermissionSubject(userName);
    if (owner != null) {
      if (!owner.equals(myStructure.getOwner()))
        myStructure.setOwner(owner);
    }
  }

  /**
   * Returns null for a null or empty name and for a name the user manager cannot find; the caller
   * treats null as "keep owner".
   */
  private PermissionSubject getPermissionSubject(String userName) {
    if (userName != null && !userName.isEmpty()) {
      ApplicationUser user = myHelper.getUserManager().getUserByName(userName);
      if (user == null)
        return null;
      return new PermissionSubject.JiraUser(user.getDirectoryUser());
    } else
      return null;
  }

  @Override
  protected void initAction() throws ResultException {
    setManageStructureAsReturnUrl();
    loadStructure();
  }

  @Override
  protected void loadStructure() throws ResultException {
    // Creating requires the create permission checked first; when no user is logged in, the new
    // structure gets no owner.
    if (isNew()) {
      if (!isAllowedToCreateNewStructures())
        throw new ResultException(ERROR, getText("s.manage.create.noaccess"));
      myStructure = myStructureManager.createStructure();
      User user = myHelper.getUser();
      if (user != null)
        myStructure.setOwner(new PermissionSubject.JiraUser(user));
    } else {
      super.loadStructure();
    }
  }

  public boolean isConfirm() {
    return myConfirm;
  }

  public void setConfirm(boolean confirm) {
    myConfirm = confirm;
  }

  public void setName(String name) {
    myName = name;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  public boolean isEditRequiresParentPermission() {
    return myEditRequiresParentPermission;
  }

  public void setEditRequiresParentPermission(boolean editRequiresParentPermission) {
    myEditRequiresParentPermission = editRequiresParentPermission;
  }

  public boolean isNew() {
    return myStructureId == 0;
  }

  public String getNewOwner() {
    return myNewOwner;
  }

  public void setNewOwner(String newOwner) {
    myNewOwner = newOwner;
  }

  public boolean hasUserPickerPermission() {
    // 27 is the global user picker permission
    return isHasPermission(27);
  }

  /**
   * Null or empty input gives an empty list; a parse failure is logged and becomes an error result
   * whose message carries the parser's text.
   */
  private List<PermissionRule> decodePermissions(String s) throws ResultException {
    if (s == null || s.length() == 0)
      return Collections.emptyList();
    try {
      return PermissionRule.decodePermissions(s);
    } catch (ParseException e) {
      logger.warn("cannot parse structure permissions rule " + s);
      throw new ResultException("error", getText("s.manage.perm.error", e.getMessage()));
    }
  }


  @HtmlSafe
  public String formatOwner() {
    // Marked @HtmlSafe, so every branch returns markup that is already escaped. A Jira user the
    // viewer may not see shows as the generic "someone" text. A user who cannot be found, or who
    // has an empty name, yields "". Other subject kinds go through getSubjectTextHtml.
    if (myOwner instanceof PermissionSubject.JiraUser) {
      String userKey = ((PermissionSubject.JiraUser)myOwner).getUserKey();
      if (!canSeeUser(userKey))
        return myHelper.getI18nHelper().getText("s.manage.user.someone");
      User user = StructureUtil.getUserByKey(userKey);
      String userName = user == null ? null : user.getName();
      return userName == null || userName.length() == 0 ? "" : TextUtils.htmlEncode(userName);
    } else {
      return getSubjectTextHtml(myOwner);
    }
  }

  /**
   * Candidates are all structures the user can administer, with the admin flag widening that set.
   * For a new structure all of them are kept. Otherwise visited is reset for each candidate and
   * seeded with this structure's id. Example: when editing 5, candidate 5 fails at once because
   * its id is already in the set. A candidate 7 with an ApplyStructure rule for 5 reaches 5 again,
   * counts as a cycle and is removed.
   */
  public List<Structure> getInheritableStructures() {
    List<Structure> structures = myStructureManager.getAllStructures(myHelper.getUser(), PermissionLevel.ADMIN, isAdmin());
    List<Structure> r = new ArrayList<Structure>(structures);
    if (!isNew()) {
      HashSet<Long> visited = new HashSet<Long>();
      Iterator<Structure> ii = r.iterator();
      while (ii.hasNext()) {
        Structure s = ii.next();
        visited.clear();
        visited.add(myStructureId);
        if (isInheritanceCycle(s, visited))
          ii.remove();
      }
    }
    return r;
  }


  public int getSynchronizersCount() {
    return mySyncManager.getInstalledSynchronizersForStructure(myStructureId).size();
  }

  /**
   * Depth-first walk where visited holds the current chain only: reaching an id already on it
   * means a cycle, and the id is removed on the way back, so two rules pointing at the same
   * non-cyclic structure are not mistaken for a loop. A rule whose structure cannot be fetched is
   * passed over.
   */
  private boolean isInheritanceCycle(Structure s, Set<Long> visited) {
    if (!visited.add(s.getId()))
      return true;
    for (PermissionRule permission : Iterables.filter(s.getPermissions(), PermissionRule.ApplyStructure.class)) {
      Long id = ((PermissionRule.ApplyStructure)permission).getStructureId();
      try {
        Structure structure = myStructureManager.getStructure(id, null, null, true);
        if (!isInheritanceCycle(structure, visited))
          continue;
        return true;
      } catch (StructureException e) {
      }
    }
    visited.remove(s.getId());
    return false;
  }

  @Override
  public StructurePluginHelper getHelper() {
    return myHelper;
  }

  /**
   * Every PermissionLevel in declaration order, for the view.
   */
  public List<PermissionLevel> getLevels() {
    return Arrays.asList(PermissionLevel.values());
  }

  public String getPermissions() {
    return myPermissions;
  }

  public void setPermissions(String permissions) {
    myPermissions = permissions;
  }

  public boolean isJustCopied() {
    return myJustCopied;
  }

  public void setJustCopied(boolean justCopied) {
    myJustCopied = justCopied;
  }

  public boolean isJustCloned() {
    return myJustCloned;
  }

  public void setJustCloned(boolean justCloned) {
    myJustCloned = justCloned;
  }

  public boolean isFavorite() {
    return myFavorite;
  }

  public void setFavorite(boolean favorite) {
    myFavorite = favorite;
  }

  public boolean isSyncCopyError() {
    return mySyncCopyError;
  }

  public void setSyncCopyError(boolean syncCopyError) {
    mySyncCopyError = syncCopyError;
  }
}
