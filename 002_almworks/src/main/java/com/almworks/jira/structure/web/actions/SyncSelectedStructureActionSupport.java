/*
 * Shared base for admin actions where the user picks a synchronizer type for the selected
 * structure and fills in its form. Subclasses decide which synchronizers apply through
 * isModuleSuitableForAction, and getSyncDescriptors lists the enabled ones that pass. mySynctype,
 * set from the request, must be resolved by initDescriptor before createParams or
 * getDescriptorForm can use the selected descriptor. createParams turns the submitted form into
 * synchronizer parameters and throws the FORM result on any error.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizerModuleDescriptor;
import com.almworks.jira.structure.services2g.StructureRecentsManager;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.util.ModuleDescriptorComparator;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public abstract class SyncSelectedStructureActionSupport extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(SyncSelectedStructureActionSupport.class);

  /**
   * Name of the descriptor resource rendered by getDescriptorForm. FORM, which has the same text,
   * is the action result thrown by createParams.
   */
  public static final String FORM_RESOURCE_NAME = "form";
  protected static final String FORM = "form";


  protected String mySynctype;
  protected StructureSynchronizerModuleDescriptor mySelectedDescriptor;
  /**
   * When set, getDescriptorForm lets the module fill in default form values before rendering.
   */
  protected boolean myUseDefaultParameters;
  protected final StructureSyncManager mySyncManager;

  public SyncSelectedStructureActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    mySyncManager = syncManager;
  }

  protected void initDescriptor() throws ResultException {
    // Resolves mySynctype only among descriptors that getSyncDescriptors accepts, so a type the
    // subclass rejects is treated as unknown. In that case it adds an error to the "synctype"
    // field and aborts with the SUCCESS result.
    mySelectedDescriptor =
      (StructureSynchronizerModuleDescriptor) JiraFunc.MODULE_COMPLETE_KEY.find(getSyncDescriptors(), mySynctype);
    if (mySelectedDescriptor == null) {
      addError("synctype", getText("s.manage.sync.new.badtype"));
      throw new ResultException(SUCCESS);
    }
  }

  public List<StructureSynchronizerModuleDescriptor> getSyncDescriptors() {
    PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
    // Copies the enabled descriptors into a new list so unsuitable ones can be removed while
    // iterating. It drops a descriptor when its module cannot be obtained or the subclass rejects
    // it, then sorts the rest with ModuleDescriptorComparator.
    List<StructureSynchronizerModuleDescriptor> descriptors =
      new ArrayList<StructureSynchronizerModuleDescriptor>(
        pluginAccessor.getEnabledModuleDescriptorsByClass(StructureSynchronizerModuleDescriptor.class));
    for (Iterator<StructureSynchronizerModuleDescriptor> iterator = descriptors.iterator(); iterator.hasNext();) {
      StructureSynchronizerModuleDescriptor descriptor = iterator.next();
      StructureSynchronizer synchronizer = Util.getModuleSafe(StructureSynchronizer.class, descriptor);
      if (synchronizer == null || !isModuleSuitableForAction(synchronizer)) {
        iterator.remove();
      }
    }
    Collections.sort(descriptors, ModuleDescriptorComparator.COMPARATOR);
    return descriptors;
  }

  protected abstract boolean isModuleSuitableForAction(StructureSynchronizer synchronizer);

  public String getSynctype() {
    return mySynctype;
  }

  public void setSynctype(String synctype) {
    mySynctype = synctype;
  }

  public StructureSynchronizerModuleDescriptor getSelectedDescriptor() {
    return mySelectedDescriptor;
  }

  public StructureSynchronizer getSelectedModule() {
    return Util.getModuleSafe(StructureSynchronizer.class, mySelectedDescriptor);
  }

  protected Object createParams() throws ResultException {
    StructureSynchronizer module = getSelectedModule();
    Object params = null;
    try {
      // The action passes itself in, so the module can record its own errors. Any exception is
      // logged and treated as producing no parameters.
      params = module.buildParametersFromForm(ActionContext.getParameters(), this);
    } catch (Exception e) {
      logger.warn(this + " cannot create parameter for synchronizer with " + module, e);
    }
    // A null result with no other errors gets a generic message, so the user always sees why the
    // form came back.
    if (params == null && !hasAnyErrors())
      addErrorMessage(getText("s.manage.addsync.error.noparam"));

    // Errors added by the module itself also send the user back to the form, so callers only ever
    // receive parameters from a clean submission.
    if (hasAnyErrors())
      throw new ResultException(FORM);

    return params;
  }

  @HtmlSafe
  public String getDescriptorForm() {
    if (mySelectedDescriptor == null)
      return "";

    // The map is stored under "params" in itself, so the template can reach the whole map. It
    // returns an empty string with no selection, and error text when the selected module cannot be
    // loaded.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("params", params);
    params.put("descriptor", mySelectedDescriptor);
    StructureSynchronizer module = Util.getModuleSafe(StructureSynchronizer.class, mySelectedDescriptor);
    if (module == null)
      return getText("s.manage.addsync.descriptor-problem");

    params.put("module", module);
    params.put("i18n", mySelectedDescriptor.getI18nBean());
    params.put("action", this);
    Util.reputFormActionContextParametersInto(params);
    if (myUseDefaultParameters)
      module.addDefaultFormParameters(params);
    return mySelectedDescriptor.getHtml(FORM_RESOURCE_NAME, params);
  }
}
