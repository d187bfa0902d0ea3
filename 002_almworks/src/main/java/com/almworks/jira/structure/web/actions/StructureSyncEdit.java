/*
 * Drives the edit page for an existing synchronizer: on first display it switches autosync off,
 * remembers that it was on, and renders the synchronizer's form filled from its stored parameters.
 * On submit it parses the request into new parameters, saves them through the sync manager and
 * redirects back with edited=true. Follow-up requests carrying edited or cancelled exit early.
 * actionManageSync sets myKeepOwner before updateSync and buildParamsFromForm read it. When an
 * admin keeps another user as owner, parsing runs with the authentication context switched to that
 * owner.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureEditableSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.StructureSynchronizerModuleDescriptor;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public class StructureSyncEdit extends ManageStructureSyncActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureSyncEdit.class);

  private static final String EDIT_FINISHED = "editFinished";

  private boolean myCancelled;
  private boolean myWasEnabled;
  private boolean myAskOnCancel;
  private String myDescriptorForm;
  private boolean myKeepOwner;
  private boolean myValidatedForOtherUser;

  public StructureSyncEdit(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager) {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager);
  }

  /**
   * The edited and cancelled flags are checked before anything else. On cancel, if autosync is
   * enabled the action redirects; otherwise it shows the finish view.
   */
  protected String actionManageSync() throws ResultException {
    myCancelled = getBoolean("cancelled");
    if (getBoolean("edited")) {
      return EDIT_FINISHED;
    }
    if (myCancelled) {
      if (mySyncManager.isAutosyncEnabled(getSyncId())) {
        return getRedirect();
      } else {
        return EDIT_FINISHED;
      }
    }

    // The XSRF check comes after the edited and cancelled exits, so those two follow-up requests
    // are served without it.
    requireXsrfChecked();

    SyncInstance sync = getSyncInstance();
    // Only editable synchronizers get past this point, which lets getDescriptorForm0 cast to
    // StructureEditableSynchronizer when it fills the form.
    if (!(sync.getSynchronizer() instanceof StructureEditableSynchronizer)) throw new ResultException("error", getText("s.manage.sync.edit.error.not-editable", getSyncId()));

    if (isExecuted()) {
      updateCurrentStructureInCookie();
      // The keepOwner flag counts only for admins; for anyone else it is ignored and updateSync
      // makes the logged-in user the owner.
      myKeepOwner = isAdmin() && getBoolean("keepOwner");
      myAskOnCancel = getBoolean("askOnCancel");
      if (updateSync()) {
        // The next request carries edited=true, which the first check in this method turns into
        // EDIT_FINISHED.
        setDefaultReturnUrl("/secure/StructureSyncEdit.jspa?edited=true&syncId=" + getSyncId());
        return getRedirect();
      }

    } else {
      // On first display, autosync stays off while the user edits. myAskOnCancel makes the cancel
      // URL below be installed, and myWasEnabled is exposed to the view.
      if (mySyncManager.isAutosyncEnabled(getSyncId())) {
        myAskOnCancel = true;
        myWasEnabled = true;
        try {
          mySyncManager.setAutosyncEnabled(getSyncId(), false);
        } catch (StructureSynchronizerException e) {
          throw new ResultException("error", getText("s.manage.sync.edit.error.disable", e.getMessage()));
        }
      }
    }

    // On a submit, askOnCancel comes back from the form, so a failed submission keeps the cancel
    // URL set on first display.
    if (myAskOnCancel) {
      setDefaultReturnUrl("/secure/StructureSyncEdit.jspa?cancelled=true&syncId=" + getSyncId());
    }

    // Reached on first display and after a failed submission; in both cases the form is rendered
    // again.
    myDescriptorForm = getDescriptorForm0();
    return SUCCESS;
  }

  /**
   * Returns true only when the manager accepted the new parameters. With keepOwner set, owner
   * stays null and null is passed to updateSynchronizer.
   */
  private boolean updateSync() throws ResultException {
    User owner = null;
    if (!myKeepOwner) {
      owner = getLoggedInUser();
      if (owner == null) {
        addErrorMessage(getText("s.manage.sync.edit.error.no-user"));
        return false;
      }
    }
    Object params = getSyncParamsFromForm();
    if (params == null) return false;
    try {
      mySyncManager.updateSynchronizer(getSyncId(), params, owner);
      return true;
    } catch (StructureSynchronizerException e) {
      addErrorMessage(getText("s.manage.sync.edit.error.update", e.getMessage()));
    }
    return false;
  }

  /**
   * Any exception or LinkageError from the synchronizer's parser is logged and leaves params null.
   * The generic no-parameters message is added only if no error was recorded already. Null is
   * returned whenever any error exists, even if params were built.
   */
  private Object getSyncParamsFromForm() throws ResultException {
    SyncInstance syncInstance = getSyncInstance();
    StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
    Object params = null;
    try {
      params = buildParamsFromForm(ActionContext.getParameters());
    } catch (Exception e) {
      logger.warn(this + " cannot create parameters with " + synchronizer, e);
    } catch (LinkageError e) {
      logger.warn(this + " cannot create parameters with " + synchronizer, e);
    }
    if (params == null) {
      if (!hasAnyErrors()) addErrorMessage(getText("s.manage.addsync.error.noparam"));
    }
    return hasAnyErrors() ? null : params;
  }

  /**
   * Builds the model for the descriptor's form template; the map holds itself under "params". On a
   * submit the request parameters are copied in so the user's input is redisplayed. On first
   * display the synchronizer fills the map from its stored parameters. Any failure there ends the
   * action with an error result.
   */
  private String getDescriptorForm0() throws ResultException {
    SyncInstance syncInstance = getSyncInstance();
    StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
    StructureSynchronizerModuleDescriptor desc = synchronizer.getDescriptor();
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("params", params);
    params.put("descriptor", desc);
    params.put("module", synchronizer);
    params.put("i18n", desc.getI18nBean());
    params.put("action", this);
    if (isExecuted()) {
      Util.reputFormActionContextParametersInto(params);
    } else {
      try {
        ((StructureEditableSynchronizer)synchronizer).addFormParameters(syncInstance.getParameters(), params);
        // The result is discarded; the call runs the parser over the stored values and refreshes
        // myValidatedForOtherUser for the view.
        buildParamsFromForm(params);
      } catch (Exception e) {
        logger.warn("could not prepare synchronizer for editing: " + e);
        throw new ResultException("error", getText("s.manage.sync.edit.error.set-form-params", e.getMessage()));
      } catch (LinkageError e) {
        logger.warn("could not prepare synchronizer for editing: " + e);
        throw new ResultException("error", getText("s.manage.sync.edit.error.set-form-params", e.getMessage()));
      }
    }
    return desc.getHtml("form", params);
  }

  /**
   * Example: admin A edits a sync owned by B with keepOwner set, so parsing runs as B and
   * myValidatedForOtherUser becomes true. On first display myKeepOwner is false, so parsing always
   * runs as the current user.
   */
  private Object buildParamsFromForm(Map<String, Object> params) {
    SyncInstance syncInstance = getSyncInstance();
    StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
    User syncOwner = StructureUtil.getUserByKey(syncInstance.getUserKey());
    User loggedIn = getLoggedInUser();
    myValidatedForOtherUser = !loggedIn.equals(syncOwner) && myKeepOwner;
    if (!myValidatedForOtherUser)
      return synchronizer.buildParametersFromForm(params, this);
    JiraAuthenticationContext ac = myHelper.getAuthenticationContext();
    ac.setLoggedInUser(syncOwner);
    try {
      return synchronizer.buildParametersFromForm(params, this);
    } finally {
      // Restores the real user even if the parser throws, so the switch to the owner never
      // outlives this call.
      ac.setLoggedInUser(loggedIn);
    }
  }

  /**
   * Returns HTML rendered by the descriptor template; the annotation keeps the view from escaping
   * it.
   */
  @HtmlSafe
  public String getDescriptorForm() {
    return myDescriptorForm;
  }

  public boolean isCancelled() {
    return myCancelled;
  }

  public boolean isWasEnabled() {
    return myWasEnabled;
  }

  public boolean isAskOnCancel() {
    return myAskOnCancel;
  }

  public boolean isKeepOwner() {
    return myKeepOwner;
  }

  public boolean isValidatedForOtherUser() {
    return myValidatedForOtherUser;
  }
}
