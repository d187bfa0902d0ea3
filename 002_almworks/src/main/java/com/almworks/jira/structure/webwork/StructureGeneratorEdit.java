/*
 * Edits a generator's configuration, either an existing generator chosen by a positive id or a new
 * one described by a module key and optional JSON params. action() checks structure access, then
 * resolveGenerator turns the request into a GeneratorDriver and its descriptor. A first request
 * renders the form; a submission goes to updateGenerator, which builds parameters from the form
 * and either stores them for the existing generator or writes them back as JSON for a new one.
 * myDriver and myDescriptor are only set by resolveGenerator, so renderForm, updateGenerator and
 * the getters that use them depend on it having run first.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.NotConfigurable;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.generator.GeneratorManagerInternals;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.PluginAccessor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureGeneratorEdit extends StructureAutomationEdit {
  private static final Logger logger = LoggerFactory.getLogger(StructureGeneratorEdit.class);

  private static final String QUICK_TRANSFORM = "quickTransform";
  private static final String QUICK_TRANSFORM_NAME = "quickTransformName";
  private static final String TRANSFORM = "transform";

  private final GeneratorManagerInternals myGeneratorManager;
  private final StructureManager myStructureManager;

  // Driver for the resolved generator, set in resolveGenerator and null before; isConfigurable,
  // getRunAsUser and renderForm dereference it.
  private GeneratorDriver<?> myDriver;
  private GeneratorDescriptor myDescriptor;
  // Bound from the request; a value above zero selects an existing generator, while the default 0
  // means a new generator resolved from myModuleKey.
  private long myGeneratorId;
  private String myModuleKey;
  // Parsed from JSON by setParams; used to resolve a new generator and, when non-null, makes
  // renderForm show the driver's parameters instead of defaults.
  private Map<String, Object> myParams;
  private Long myStructureId;
  private boolean myQuickTransform;
  private String myQuickTransformName;
  private boolean myTransform;
  // Built by renderForm from the descriptor's "form" template followed by the platform form HTML
  // for the module type.
  private String myFormHtml;


  public StructureGeneratorEdit(StructurePluginHelper helper, GeneratorManagerInternals generatorManager,
      StructureManager structureManager, PluginAccessor pluginAccessor, VelocityTemplatingEngine velocityEngine,
      VelocityRequestContextFactory velocityContextFactory) {
    super(helper, pluginAccessor, velocityEngine, velocityContextFactory);
    myGeneratorManager = generatorManager;
    myStructureManager = structureManager;
  }

  protected String action() throws ResultException {
    // Access is checked before resolving, since both the form and the submission need the driver
    // and descriptor that resolveGenerator sets.
    requireStructureAccessible();
    resolveGenerator();

    // A submission is processed; any other request only shows the form.
    if (isExecuted())
      return updateGenerator();
    else 
      return renderForm();
  }

  private void resolveGenerator() throws ResultException {
    ResolvedGenerator<?> resolvedGenerator;
    if (myGeneratorId > 0) {
      // Transient ids are rejected before any lookup, with the not-editable message.
      if (IdPartitioning.isTransientId(myGeneratorId))
        throw new ResultException("error", getText("s.generator.edit.error.not-editable", myGeneratorId));
      try {
        resolvedGenerator = myGeneratorManager.resolveGenerator(myGeneratorId);
      } catch (StructureException e) {
        throw new ResultException("error", e.getLocalizedMessage());
      }
      // For an existing generator the user needs AUTOMATE permission on the structure that owns
      // it, not only on the requested structure.
      Long structureId = resolvedGenerator.getOwningStructure();
      if (!myStructureManager.isAccessible(structureId, PermissionLevel.AUTOMATE))
        throw new ResultException("error", getText("s.item.edit.error.no-automate-perm", structureId));
    } else if (StringUtils.isNotEmpty(myModuleKey)) {
      try {
        // A new generator is resolved from the module key and params with a null third argument;
        // no owning structure is checked here.
        resolvedGenerator = myGeneratorManager.resolveGenerator(myModuleKey, myParams, null);
      } catch (StructureException e) {
        throw new ResultException("error", e.getLocalizedMessage());
      }
    } else {
      throw new ResultException("error", "either generatorId or moduleKey should be passed");
    }
    // The id is passed along so the driver knows the existing generator; a null driver means the
    // type could not be handled.
    myDriver = GeneratorDriver.createDriver(resolvedGenerator, myGeneratorId);
    if (myDriver == null) {
      // The message names the id when it is positive, otherwise the module key; with id 0 and key
      // "k" it shows "k".
      throw new ResultException("error", getText("s.generator.edit.error.prepare-failed", String.valueOf(myGeneratorId > 0 ?
        myGeneratorId :
        myModuleKey), "Unknown generator type"));
    }
    myDescriptor = myDriver.getDescriptor();
    if (myDescriptor == null) {
      throw new ResultException("error", getText("s.generator.edit.error.prepare-failed", String.valueOf(myGeneratorId > 0 ?
        myGeneratorId :
        myModuleKey), "Missing generator descriptor"));
    }
  }

  private String updateGenerator() throws ResultException {
    // The XSRF check precedes reading any form data.
    requireXsrfChecked();
    Map<String, Object> parameters;
    try {
      Map form = ActionContext.getParameters();
      // The driver converts the raw request parameters into generator parameters and may record
      // field errors on this action.
      parameters = myDriver.buildParametersFromForm(form, this, myHelper.getI18n());
      updateQuickTransformParams(parameters, form);
    } catch(GeneratorUnavailableException e) {
      logger.warn("generator unavailable", e);
      throw new ResultException("error", e.getLocalizedMessage());
    } catch (Exception | LinkageError e) {
      logger.warn("could not update generator", e);
      throw new ResultException("error", getText("s.generator.edit.error.update-failed", getLabel(), e.getLocalizedMessage()));
    }
    // On field errors the parsed parameters are handed to the driver, so the re-rendered form
    // shows what was submitted rather than the stored values.
    if (hasAnyErrors()) {
      myDriver.setParameters(parameters);
      return renderForm();
    }

    if (myGeneratorId > 0) {
      // Saving an existing generator needs a second check, isGeneratorConfigurationAllowed for the
      // current user on the driver's owning structure.
      Long structureId = myDriver.getOwningStructure();
      if (!myStructureManager.isGeneratorConfigurationAllowed(structureId, StructureAuth.getUser()))
        throw new ResultException("error", getText("s.item.edit.error.no-automate-perm", structureId));
      try {
        myGeneratorManager.updateGenerator(myGeneratorId, myDescriptor.getCompleteKey(), parameters, myDriver.getOwningStructure());
      } catch (StructureException e) {
        throw new ResultException("error", e.getLocalizedMessage());
      }
    } else {
      // A new generator is not stored here; its parameters go back to the caller as JSON.
      writeJSONToResponse(StructureUtil.toJson(parameters), exceptionMessage -> getText("s.generator.edit.error.response-write-failed", getLabel(), exceptionMessage));
    }
    return returnComplete();
  }

  // Runs only when the form's quickTransform flag is true: adds the flag and the name to the
  // parameters, and an empty name records a field error that makes updateGenerator re-render the
  // form.
  private void updateQuickTransformParams(Map<String, Object> parameters, Map form) {
    if (StructureUtil.getSingleParameterBoolean(form, QUICK_TRANSFORM)) {
      parameters.put(QUICK_TRANSFORM, true);
      String quickTransformName = StructureUtil.getSingleParameter(form, QUICK_TRANSFORM_NAME);
      if (StringUtils.isEmpty(quickTransformName)) {
        addError(QUICK_TRANSFORM_NAME, getText("s.generator.edit.error.emptyQuickTransformName"));
      } else {
        parameters.put(QUICK_TRANSFORM_NAME, quickTransformName);
      }
    }
  }

  private String renderForm() throws ResultException {
    Map<String, Object> formParams = new HashMap<>();
    formParams.put("action", this);
    formParams.put("i18n", myDescriptor.getI18nBean());
    formParams.put("descriptor", myDescriptor);
    formParams.put("module", myDriver.getGenerator());
    formParams.put("generatorId", myGeneratorId);
    formParams.put(QUICK_TRANSFORM, myQuickTransform);
    formParams.put(QUICK_TRANSFORM_NAME, myQuickTransformName);
    formParams.put(TRANSFORM, myTransform);
    // On resubmission the raw request parameters are copied into the template context as well.
    if (isExecuted())
      Util.reputFormActionContextParametersInto(formParams);
    try {
      // Stored or submitted values are shown when this is a submission, params were supplied or an
      // existing generator is edited; only a new generator without params gets the driver's
      // defaults.
      if (isExecuted() || myParams != null || myGeneratorId > 0)
        myDriver.addParametersToForm(formParams);
      else
        myDriver.addDefaultFormParameters(formParams);
    } catch (GeneratorUnavailableException e) {
      logger.warn("generator unavailable", e);
      throw new ResultException("error", e.getLocalizedMessage());
    } catch (Exception | LinkageError e) {
      logger.warn("could not prepare generator for editing", e);
      throw new ResultException("error", getText("s.generator.edit.error.prepare-failed", myDescriptor.getLabel(), e.getLocalizedMessage()));
    }
    myFormHtml = myDescriptor.getHtml("form", formParams);

    myFormHtml += getPlatformFormHtml(myDescriptor.getModuleTypeKey(), formParams);

    // INPUT is returned both on first display and after a submission with errors.
    return INPUT;
  }

  public long getGeneratorId() {
    return myGeneratorId;
  }

  public void setGeneratorId(long generatorId) {
    myGeneratorId = generatorId;
  }

  public String getModuleKey() {
    return myModuleKey;
  }

  public void setModuleKey(String moduleKey) {
    myModuleKey = moduleKey;
  }

  public boolean isQuickTransform() {
    return myQuickTransform;
  }

  public void setQuickTransform(boolean quickTransform) {
    myQuickTransform = quickTransform;
  }

  public String getQuickTransformName() {
    return myQuickTransformName;
  }

  public void setQuickTransformName(String quickTransformName) {
    myQuickTransformName = quickTransformName;
  }

  public boolean isTransform() {
    return myTransform;
  }

  public void setTransform(boolean transform) {
    myTransform = transform;
  }

  public void setParams(String params) {
    myParams = StructureUtil.fromJson(params);
  }

  public Long getStructureId() {
    return myStructureId;
  }

  public void setStructureId(Long structureId) {
    myStructureId = structureId;
  }

  // Falls back to the generator id when the descriptor label is blank, so a new generator shows
  // "0".
  public String getLabel() {
    String label = myDescriptor.getLabel();
    if (StringUtils.isBlank(label)) {
      label = String.valueOf(myGeneratorId);
    }
    return label;
  }

  // Falls back to the descriptor's complete key when no dialog title is set.
  public String getDialogTitle() {
    String title = myDescriptor.getDialogTitle();
    if (StringUtils.isBlank(title)) {
      title = myDescriptor.getCompleteKey();
    }
    return title;
  }


  public ApplicationUser getRunAsUser() {
    // With no existing generator and no structure id the current user is returned; otherwise the
    // owner of the generator's owning structure, or of the requested structure, is looked up with
    // VIEW permission, and null is returned when there is no id or the lookup throws.
    if(myDriver.getGeneratorId() <= 0 && myStructureId == null) return StructureAuth.getUser();
    Long strId = myDriver.getGeneratorId() > 0 ? myDriver.getOwningStructure() : myStructureId;
    try {
      return strId == null ? null : myStructureManager.getStructure(strId, PermissionLevel.VIEW).getOwner();
    } catch (StructureException e) {
      return null;
    }
  }

  public String getFormHtml() {
    return myFormHtml;
  }

  public boolean isConfigurable() {
    // Depends only on whether the generator's class carries the NotConfigurable annotation.
    return !myDriver.getGenerator().getClass().isAnnotationPresent(NotConfigurable.class);
  }

  public int getDialogWidth() {
    // Reads the "dialogWidth" descriptor parameter as a string, passing 540 to StructureUtil.iv as
    // the default.
    return StructureUtil.iv((String) myDescriptor.getParams().get("dialogWidth"), 540);
  }

  public long getTimestamp() {
    // Returns a fresh time on every call.
    return System.currentTimeMillis();
  }
}
