/*
 * Shows and saves the configuration form for a structure effector: either an existing instance
 * chosen by effectorId, or a new one of the type named by moduleKey. action() checks structure
 * access, then resolveEffector() loads the instance, effector and descriptor and stores the
 * permission flags in fields. When the request is not executed, the form is rendered. Otherwise
 * updateEffector() validates the posted form and then either saves the instance or returns the
 * built parameters as JSON. The X-Structure-Effector-Callback header, set to "run", is the only
 * signal for a run request, and the getters feed the Velocity form template.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.effector.EffectorUnavailableException;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.extension.attribute.EffectorSummaryLoader;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;
import webwork.action.ServletActionContext;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureEffectorEdit extends StructureAutomationEdit {
  // The header is set to "run" for a "run" form action, or for a "save-and-run" that passes the
  // execute-permission check.
  private static final String X_STRUCTURE_EFFECTOR_CALLBACK = "X-Structure-Effector-Callback";
  private static final Logger logger = LoggerFactory.getLogger(StructureEffectorEdit.class);
  private final StructureManager myStructureManager;
  private final EffectorInstanceManager myEffectorInstanceManager;
  private final ExtensionService myExtensionService;

  // These fields are filled by resolveEffector() before any branch of action() uses them; getters
  // that dereference myDescriptor depend on that call having succeeded.
  private EffectorDescriptor myDescriptor;
  private Effector myEffector;
  private EffectorInstance myEffectorInstance;
  private boolean myExecutable;
  private boolean myConfigurable;

  // These request parameters are bound through the setters. For an existing instance,
  // myStructureId is replaced by the instance's owning structure.
  private long myEffectorId;
  private String myModuleKey;
  private Long myStructureId;
  private String myEffectorName;

  // Only "run" and "save-and-run" are compared; any other value, including null, means a plain
  // save.
  private String myFormAction;
  private String myFormHtml;
  private boolean myNameGeneration;


  public StructureEffectorEdit(StructurePluginHelper helper,
    StructureManager structureManager, PluginAccessor pluginAccessor, VelocityTemplatingEngine velocityEngine,
    VelocityRequestContextFactory velocityContextFactory, EffectorInstanceManager effectorInstanceManager, ExtensionService extensionService)
  {
    super(helper, pluginAccessor, velocityEngine, velocityContextFactory);
    myStructureManager = structureManager;
    myEffectorInstanceManager = effectorInstanceManager;
    myExtensionService = extensionService;
  }

  @Override
  protected String action() throws ResultException {
    // Access is checked before resolution, so no effector is loaded for a structure the user
    // cannot reach.
    requireStructureAccessible();
    resolveEffector();
    if (isExecuted())
      return updateEffector();
    else
      return renderForm();
  }

  private void resolveEffector() throws ResultException {
    ExtensionService.StructureEffectors effectors = myExtensionService.getStructureEffectors();
    // A positive effectorId takes precedence over moduleKey; zero or a negative id means a new,
    // unsaved effector.
    if (myEffectorId > 0) {
      try {
        myEffectorInstance = myEffectorInstanceManager.getEffectorInstance(myEffectorId);
        myEffector = effectors.getEffector(myEffectorInstance.getModuleKey());
        myDescriptor = effectors.getDescriptor(myEffectorInstance.getModuleKey());
        // A name posted with the request wins over the name stored in the instance parameters.
        if (StringUtils.isBlank(myEffectorName))
          myEffectorName = (String) myEffectorInstance.getParameters().get("effectorName");
      } catch (StructureException e) {
        throw new ResultException("error", e.getLocalizedMessage());
      }
      // For existing instances, any structureId sent with the request is ignored in favour of the
      // owning structure.
      myStructureId = myEffectorInstance.getOwningStructure();
    } else {
      if (!StringUtils.isNotEmpty(myModuleKey))
        throw new ResultException("error", "either effectorId or moduleKey should be passed");
      try {
        myEffector = effectors.getEffector(myModuleKey);
        myDescriptor = effectors.getDescriptor(myModuleKey);
      } catch (RuntimeException e) {
        throw new ResultException("error", e.getLocalizedMessage());
      }
    }

    // The error names the effector by id when it is positive and by module key otherwise, e.g. id
    // 42 gives "42".
    if (myEffector == null || myDescriptor == null)
      throw new ResultException("error", getText("s.effector.edit.error.prepare-failed", String.valueOf(myEffectorId > 0 ? (Object) myEffectorId : (Object) myModuleKey), "Unknown effector type"));

    ApplicationUser user = StructureAuth.getUser();
    boolean override = StructureAuth.isSecurityOverridden();
    // A security override grants both execute and configure flags regardless of structure
    // permissions.
    myExecutable = override || myStructureManager.isEffectorExecutionAllowed(myStructureId, user);
    myConfigurable = override || myStructureManager.isEffectorConfigurationAllowed(myStructureId, user);
    myNameGeneration = hasNameGeneration();
  }

  private String updateEffector() throws ResultException {
    // The XSRF check runs before every submit branch, including a bare run.
    requireXsrfChecked();
    // "run" saves nothing: it only checks execute permission, sets the callback header and
    // completes.
    if (Objects.equals(myFormAction, "run")) {
      if (!myExecutable)
        throw new ResultException("error", getText("s.item.edit.error.no-exec-effectors-perm", myStructureId));
      ServletActionContext.getResponse().setHeader(X_STRUCTURE_EFFECTOR_CALLBACK, "run");
      return returnComplete();
    }
    if (!myConfigurable)
      throw new ResultException("error", getText("s.item.edit.error.no-conf-effectors-perm", myStructureId));

    Map<String, Object> parameters = new HashMap<>();
    try {
      //noinspection unchecked
      Map<String, Object> form = ActionContext.getParameters();
      // Effector-built parameters go in first, so a non-blank posted effectorName replaces any
      // effectorName key they contain.
      parameters.putAll(myEffector.buildParametersFromForm(form, this));

      String name = StructureUtil.getSingleParameter(form, "effectorName");
      if (StringUtils.isNotBlank(name))
        parameters.put("effectorName", name);
      else if (!myNameGeneration)
        addError("effectorName", myHelper.getI18n().getText("s.ext.eff.attribute-to-field.error.name"));
    } catch (EffectorUnavailableException e) {
      logger.warn("effector unavailable", e);
      throw new ResultException("error", e.getLocalizedMessage());
    } catch (Exception | LinkageError e) {
      logger.warn("could not update effector", e);
      throw new ResultException("error", getText("s.effector.edit.error.update-failed", getLabel(), e.getLocalizedMessage()));
    }

    // Validation errors re-render the form. Because the request is executed, renderForm() puts the
    // submitted values back instead of the stored ones.
    if (hasAnyErrors())
      return renderForm();

    if (myEffectorId > 0) {
      // Configuration permission is checked again against the instance's own structure, this time
      // without the security override.
      Long structureId = myEffectorInstance.getOwningStructure();
      if (!myStructureManager.isEffectorConfigurationAllowed(structureId, StructureAuth.getUser()))
        throw new ResultException("error", getText("s.item.edit.error.no-edit-effector-perm", structureId));

      try {
        // The module key and owning structure are kept from the stored instance; only the
        // parameters change.
        myEffectorInstanceManager.updateEffectorInstance(myEffectorId, myEffectorInstance.getModuleKey(), parameters, myEffectorInstance.getOwningStructure());
      } catch (StructureException e) {
        throw new ResultException("error", e.getLocalizedMessage());
      }
      setSaveAndRunHeader();
    } else {
      // The header must be set before the JSON body is written, since headers set after the
      // response is committed have no effect.
      setSaveAndRunHeader();
      // A new effector is not persisted here; its parameters go back to the caller as JSON.
      writeJSONToResponse(
        StructureUtil.toJson(parameters),
        exceptionMessage -> getText("s.effector.edit.error.response-write-failed", getLabel(), exceptionMessage)
      );
    }
    return returnComplete();
  }

  private void setSaveAndRunHeader() throws ResultException {
    // For an existing instance this runs after the update has been saved, so a missing execute
    // permission fails the request with the change already stored.
    if (Objects.equals(myFormAction, "save-and-run")) {
      if (!myExecutable)
        throw new ResultException("error", getText("s.item.edit.error.no-exec-effectors-perm", myStructureId));
      ServletActionContext.getResponse().setHeader(X_STRUCTURE_EFFECTOR_CALLBACK, "run");
    }
  }

  private String renderForm() throws ResultException {
    Map<String, Object> formParams = new HashMap<>();
    formParams.put("action", this);
    formParams.put("i18n", myDescriptor.getI18nBean());
    formParams.put("descriptor", myDescriptor);
    formParams.put("module", myEffector);
    formParams.put("effectorId", myEffectorId);
    if (StringUtils.isNotBlank(myEffectorName))
      formParams.put("effectorName", myEffectorName);

    // After a submit, the posted values are put back into the form; on first display, values come
    // from the stored instance or, for a new effector, from the effector's defaults.
    if (isExecuted())
      Util.reputFormActionContextParametersInto(formParams);
    else {
      try {
        if (myEffectorInstance != null)
          myEffector.addParametersToForm(myEffectorInstance.getParameters(), formParams);
        else
          myEffector.addDefaultFormParameters(formParams);
      } catch (EffectorUnavailableException e) {
        logger.warn("effector unavailable", e);
        throw new ResultException("error", e.getLocalizedMessage());
      } catch (Exception | LinkageError e) {
        logger.warn("could not prepare effector for editing", e);
        throw new ResultException("error", getText("s.effector.edit.error.prepare-failed", myDescriptor.getLabel(), e.getLocalizedMessage()));
      }
    }

    // The final form is the descriptor's "form" template followed by the platform-specific HTML
    // for its module type.
    myFormHtml = myDescriptor.getHtml("form", formParams);
    myFormHtml += getPlatformFormHtml(myDescriptor.getModuleTypeKey(), formParams);

    return "input";
  }

  public long getEffectorId() {
    return myEffectorId;
  }

  public void setEffectorId(long effectorId) {
    myEffectorId = effectorId;
  }

  // Returns the resolved descriptor's complete key, not the raw moduleKey request value.
  public String getModuleKey() {
    return myDescriptor.getCompleteKey();
  }

  public void setModuleKey(String moduleKey) {
    myModuleKey = moduleKey;
  }

  public Long getStructureId() {
    return myStructureId;
  }

  public void setStructureId(Long structureId) {
    myStructureId = structureId;
  }

  public String getLabel() {
    String label = myDescriptor.getLabel();
    // With no label, the id is used, so a new effector is labelled "0".
    if (StringUtils.isBlank(label))
      label = String.valueOf(myEffectorId);
    return label;
  }

  public String getDialogTitle() {
    String title = myDescriptor.getDialogTitle();
    // With no dialog title, the descriptor's complete key is shown instead.
    if (StringUtils.isBlank(title))
      title = myDescriptor.getCompleteKey();
    return title;
  }

  @HtmlSafe
  @Nullable
  public String getDialogDescriptionHtml() {
    return myDescriptor.getDialogDescriptionHtml();
  }

  @HtmlSafe
  public String getFormHtml() {
    return myFormHtml;
  }

  @HtmlSafe @NotNull
  public String getSummaryTemplateHtml() {
    return EffectorSummaryLoader.getEffectorSummaryTemplate(myDescriptor);
  }

  public String getEffectorName() {
    return myEffectorName;
  }

  public void setEffectorName(String effectorName) {
    this.myEffectorName = effectorName;
  }

  public void setFormAction(String formAction) {
    myFormAction = formAction;
  }

  public boolean isExecutable() {
    return myExecutable;
  }

  public boolean isConfigurable() {
    return myConfigurable;
  }

  public boolean isNameGeneration() {
    return myNameGeneration;
  }

  public int getDialogWidth() {
    // Reads the descriptor's "dialogWidth" parameter, passing 540 to StructureUtil.iv as the
    // default.
    return StructureUtil.iv(myDescriptor.getParams().get("dialogWidth"), 540);
  }

  // In dev mode only, warns when the effector class does not itself declare both summary methods.
  // getDeclaredMethod ignores inherited methods, so overrides placed in a superclass still trigger
  // the warning, and a LinkageError during the lookup is silently skipped.
  private void warnNameGeneration() {
    if(StructureUtil.isDevMode()) {
      Effector eff = myDescriptor.getModule();
      try {
        eff.getClass().getDeclaredMethod("addPlaceholdersForSummaryTemplate", Map.class);
        eff.getClass().getDeclaredMethod("addParametersForSummary", Map.class, Map.class);
      } catch (NoSuchMethodException e) {
        log.warn("Effector implementation "+eff.getClass().getName()+" should override Effector.addParametersForSummary() and Effector.addPlaceholdersForSummaryTemplate() method for proper summary generation.");
      }
      catch (LinkageError e) {
        // ignored
      }
    }
  }


  private boolean hasNameGeneration() {
    // Name generation depends only on a velocity resource named "summary" on the descriptor; a
    // null descriptor counts as none.
    if(myDescriptor == null || myDescriptor.getResourceDescriptor("velocity", "summary") == null)
      return false;
    warnNameGeneration();
    return true;
  }
}
