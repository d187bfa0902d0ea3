package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.extension.SynchronizerDescriptorBridge;
import com.almworks.jira.structure.lifecycle.ExtensionUtils;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

/**
 * Actions that pick a synchronizer for the selected structure and fill in its parameters form.
 */
public abstract class SyncSelectedStructureActionSupport extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(SyncSelectedStructureActionSupport.class);

  protected static final String FORM = "form";

  protected final StructureSyncManager mySyncManager;
  protected final PluginAccessor myPluginAccessor;
  protected String mySynctype;
  protected SynchronizerDescriptorBridge mySelectedDescriptor;
  protected boolean myUseDefaultParameters;

  public SyncSelectedStructureActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    StructureRecentsManager recentsManager, PluginAccessor pluginAccessor)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    mySyncManager = syncManager;
    myPluginAccessor = pluginAccessor;
  }

  /**
   * Finds the descriptor named by the synctype parameter among those offered; an unknown type shows the page again
   * with the synctype error.
   */
  protected void initDescriptor() throws ResultException {
    mySelectedDescriptor = null;
    for (SynchronizerDescriptorBridge descriptor : getSyncDescriptors()) {
      if (descriptor.getCompleteKey().equals(mySynctype)) {
        mySelectedDescriptor = descriptor;
        break;
      }
    }
    if (mySelectedDescriptor == null) {
      addError("synctype", getText("s.manage.sync.new.badtype"));
      throw new ResultException(SUCCESS);
    }
  }

  /**
   * The enabled synchronizer descriptors whose module loads and suits this action, in their configured order.
   */
  public List<SynchronizerDescriptorBridge> getSyncDescriptors() {
    List<SynchronizerDescriptorBridge> descriptors = new ArrayList<>();
    for (SynchronizerDescriptorBridge descriptor : myPluginAccessor.getEnabledModuleDescriptorsByClass(SynchronizerDescriptorBridge.class)) {
      StructureSynchronizer synchronizer = ExtensionUtils.getDescriptorBridgeModuleSafe(StructureSynchronizer.class, descriptor);
      if (synchronizer != null && isModuleSuitableForAction(synchronizer)) {
        descriptors.add(descriptor);
      }
    }
    descriptors.sort(Comparator.comparingInt(SynchronizerDescriptorBridge::getOrder));
    return descriptors;
  }

  protected abstract boolean isModuleSuitableForAction(StructureSynchronizer synchronizer);

  public String getSynctype() {
    return mySynctype;
  }

  public void setSynctype(String synctype) {
    mySynctype = synctype;
  }

  public SynchronizerDescriptorBridge getSelectedDescriptor() {
    return mySelectedDescriptor;
  }

  public StructureSynchronizer getSelectedModule() {
    return ExtensionUtils.getDescriptorBridgeModuleSafe(StructureSynchronizer.class, mySelectedDescriptor);
  }

  /**
   * The synchronizer's parameters from the submitted form. A failure of the synchronizer counts as no parameters;
   * any error, the module's or the generic one, shows the form again, so a returned value means no errors.
   */
  protected Object createParams() throws ResultException {
    StructureSynchronizer module = getSelectedModule();
    Object params = null;
    try {
      params = module.buildParametersFromForm(ActionContext.getParameters(), this);
    } catch (Exception e) {
      logger.warn(this + " cannot create parameter for synchronizer with " + module, e);
    }
    if (params == null && !hasAnyErrors())
      addErrorMessage(getText("s.manage.addsync.error.noparam"));
    if (hasAnyErrors())
      throw new ResultException(FORM);
    return params;
  }

  @HtmlSafe
  public String getDescriptorForm() {
    if (mySelectedDescriptor == null)
      return "";
    StructureSynchronizer module = getSelectedModule();
    if (module == null)
      return getText("s.manage.addsync.descriptor-problem");
    Map<String, Object> params = new HashMap<>();
    params.put("params", params);
    params.put("descriptor", mySelectedDescriptor);
    params.put("module", module);
    params.put("action", this);
    Util.reputFormActionContextParametersInto(params);
    // Defaults go in after the request's values, so the module decides how they combine.
    if (myUseDefaultParameters)
      module.addDefaultFormParameters(params);
    return mySelectedDescriptor.getParametersFormHtml(params);
  }
}
