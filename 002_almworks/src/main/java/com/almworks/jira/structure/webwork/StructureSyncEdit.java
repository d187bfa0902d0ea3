/*
 * Edits the parameters of an installed synchronizer. The first, non-executed request turns
 * autosync off while the form is open, records that in myWasEnabled and myAskOnCancel, and renders
 * the module's parameter form from the instance's saved parameters. Submitting rebuilds the
 * parameters from the request and updates the synchronizer. Validation runs as the synchronizer's
 * owner when an admin keeps that owner. A successful update redirects with edited=true, which ends
 * in the editFinished result. Cancelling redirects with cancelled=true: if autosync is on again
 * the request follows the return URL, otherwise it finishes.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.sync.SynchronizerDescriptor;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

@SuppressWarnings("UnusedDeclaration")
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureSyncEdit extends ManageStructureSyncActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureSyncEdit.class);
  private static final String EDIT_FINISHED = "editFinished";

  private boolean myCancelled;
  // Set only on the first request, when autosync was on and this action switched it off.
  private boolean myWasEnabled;
  // When true, the return URL is pointed at the cancelled exit of this action.
  private boolean myAskOnCancel;
  private String myDescriptorForm;
  // True only for an admin who asked to keep the current owner; otherwise the editing user becomes
  // the owner.
  private boolean myKeepOwner;
  // Set by buildParamsFromForm when parameters were built under the owner's identity rather than
  // the editor's.
  private boolean myValidatedForOtherUser;

  public StructureSyncEdit(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager);
  }

  @Override
  protected String actionManageSync() throws ResultException {
    // The edited and cancelled exits return before the XSRF check; they only end the flow and
    // change no synchronizer state.
    myCancelled = getBoolean("cancelled");
    if (getBoolean("edited")) {
      return EDIT_FINISHED;
    }
    if (myCancelled) {
      if (mySyncManager.isAutosyncEnabled(getSyncId()))
        return getRedirect();
      else
        return EDIT_FINISHED;
    }

    // Every remaining path, including the first request that disables autosync, requires a valid
    // token.
    requireXsrfChecked();

    if (isExecuted()) {
      makeStructureCurrent();
      // A non-admin can never keep the owner, whatever the request says.
      myKeepOwner = isAdmin() && getBoolean("keepOwner");
      myAskOnCancel = getBoolean("askOnCancel");
      // On failure updateSync has already added an error, and execution falls through to redisplay
      // the form with the submitted values.
      if (updateSync()) {
        setDefaultReturnUrl("/secure/StructureSyncEdit.jspa?edited=true&syncId=" + getSyncId());
        return getRedirect();
      }
    } else {
      // A failure to switch autosync off aborts with an error result, so the form is never shown
      // while autosync is still running.
      if (mySyncManager.isAutosyncEnabled(getSyncId())) {
        myAskOnCancel = true;
        myWasEnabled = true;
        try {
          mySyncManager.setAutosyncEnabled(getSyncId(), false);
        } catch (StructureSynchronizerException e) {
          throw new ResultException(ERROR, getText("s.manage.sync.edit.error.disable", e.getMessage()));
        }
      }
    }

    if (myAskOnCancel) {
      // Leaving the form through the return URL then goes through the cancelled branch.
      setDefaultReturnUrl("/secure/StructureSyncEdit.jspa?cancelled=true&syncId=" + getSyncId());
    }

    myDescriptorForm = getDescriptorForm0();

    return SUCCESS;
  }

  private boolean updateSync() throws ResultException {
    ApplicationUser newOwner = null;
    // When the owner is kept, newOwner stays null and is passed as such to updateSynchronizer;
    // otherwise a current user is required.
    if (!myKeepOwner) {
      newOwner = StructureAuth.getUser();
      if (newOwner == null) {
        addErrorMessage(getText("s.manage.sync.edit.error.no-user"));
        return false;
      }
    }
    Object params = getSyncParamsFromForm();
    if (params == null)
      return false;
    try {
      mySyncManager.updateSynchronizer(getSyncId(), params, newOwner);
    } catch (StructureSynchronizerException e) {
      addErrorMessage(getText("s.manage.sync.edit.error.update", e.getMessage()));
      return false;
    }
    return true;
  }

  private Object getSyncParamsFromForm() throws ResultException {
    SyncInstance instance = getSyncInstance();
    StructureSynchronizer sync = requireSynchronizer(instance);
    Object params = null;
    try {
      params = buildParamsFromForm(ActionContext.getParameters(), sync);
    } catch (Exception | LinkageError e) {
      // Exceptions and linkage errors from the module are logged and leave params null instead of
      // failing the page.
      logger.warn(this + " cannot create parameters with " + sync,  e);
    }
    // A generic no-parameters error is added only when nothing more specific was reported, and any
    // error at all makes the result null.
    if (params == null && !hasAnyErrors())
      addErrorMessage(getText("s.manage.addsync.error.noparam"));
    return hasAnyErrors() ? null : params;
  }

  private String getDescriptorForm0() throws ResultException {
    SyncInstance instance = getSyncInstance();
    StructureSynchronizer sync = requireSynchronizer(instance);
    SynchronizerDescriptor desc = sync.getDescriptor();
    Map<String, Object> formParams = new HashMap<String, Object>();
    // The map holds itself under "params", so the form template can reach the whole map by that
    // name.
    formParams.put("params", formParams);
    formParams.put("descriptor", desc);
    formParams.put("module", sync);
    formParams.put("i18n", desc.getI18nBean());
    formParams.put("action", this);
    // A submitted form is refilled from the request parameters. Otherwise the instance's stored
    // parameters are loaded and passed through buildParamsFromForm, whose result is discarded. An
    // exception from either step aborts with an error result.
    if (isExecuted())
      Util.reputFormActionContextParametersInto(formParams);
    else {
      try {
        sync.addFormParameters(instance.getParameters(), formParams);
        buildParamsFromForm(formParams, sync);
      } catch (Exception | LinkageError e) {
        logger.warn("could not prepare synchronizer for editing", e);
        throw new ResultException("error", getText("s.manage.sync.edit.error.set-form-params", e.getMessage()));
      }
    }
    return desc.getParametersFormHtml(formParams);
  }

  @NotNull
  private StructureSynchronizer requireSynchronizer(SyncInstance instance) throws ResultException {
    StructureSynchronizer sync = instance.getSynchronizer();
    if (sync == null) {
      throw new ResultException("error", getText("s.sync.error.synchronizer-unavailable",
        String.valueOf(instance.getId()), instance.getSynchronizerModuleKey()));
    }
    return sync;
  }

  private Object buildParamsFromForm(Map<String, Object> formParams, @NotNull final StructureSynchronizer sync)
    throws ResultException
  {
    SyncInstance instance = getSyncInstance();
    ApplicationUser syncOwner = myHelper.getUserManager().getUserByKey(instance.getUserKey());
    ApplicationUser user = StructureAuth.getUser();
    // Anonymous users get the securitybreach result.
    if (user == null)
      throw new ResultException("securitybreach", getText("s.structure.error.anonymous.na"));
    // Example: admin B edits A's synchronizer with keepOwner, so the parameters are built inside
    // sudo as A; if B edits without keepOwner, they are built as B.
    myValidatedForOtherUser = !user.equals(syncOwner) && myKeepOwner;
    return !myValidatedForOtherUser ? sync.buildParametersFromForm(formParams, this) :
      StructureAuth.sudo(syncOwner, false, (SimpleCallable<Object>) () ->
        sync.buildParametersFromForm(formParams, StructureSyncEdit.this));
  }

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
