/*
 * A multi-step wizard action that creates a structure from a template supplied by an enabled
 * plugin module. Each request carries the template key, the key of the submitted step and a hidden
 * JSON copy of everything collected so far. action() merges that copy with the current request
 * parameters and validates the submitted step on forward moves. It then asks the step for the next
 * step key and either renders that step's Velocity partial, returns to template choice or creates
 * the structure. Templates without their own final step get the built-in GeneralStep at "__end"
 * for name, description and sharing, and TemplateContextImpl routes template errors and text
 * lookups back to this action.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.statistics.StructureStatisticsRecorder;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.template.NewStructureTemplate;
import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.template.NewStructureTemplateStep;
import com.almworks.jira.structure.api.template.StructureTemplateException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.NewStructureTemplateModuleDescriptor;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.rest.v1.data.RestSearchItem;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.StructureNameValidator;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.plugin.workflow.JiraWorkflowPluginConstants;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Consumer;
import com.atlassian.jira.util.collect.CollectionUtil;
import com.atlassian.jira.util.collect.CompositeMap;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;
import webwork.action.ServletActionContext;

/**
 * Both methods reach action(); the write path in createNewStructure checks the XSRF token itself
 * before anything is saved.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class CreateStructure extends ManageStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(CreateStructure.class);

  // Response header that carries the new structure id when the wizard finishes without a redirect.
  private static final String X_WIZARD_STRUCTURE_ID = "X-Wizard-Structure-Id";
  // Boolean request flag; unless the template demands a redirect, a true value makes creation
  // answer with the id header instead of a redirect.
  private static final String PARAM_STRUCTURE_PAGE = "__structurePage";
  private static final String PARAM_WELCOME_SCREEN = "__welcomeScreen";

  // Hidden field holding the JSON of all parameters collected so far; restoreParams reads it and
  // action() writes the merged result back through myEncodedParams.
  private static final String PARAMS = "__params";
  // Key of the step whose form is being submitted; when it is absent, nothing is validated and the
  // template's initial step is rendered.
  private static final String PARAM_STEP = "__step";
  private static final String PARAM_BACK = "__back";
  private static final String PARAM_TEMPLATE = "__templateKey";
  // when template key changes, this is set to previous template key
  private static final String PARAM_PREV_TEMPLATE = "__prevTemplateKey";

  // Result names for the template chooser view and the single-step view.
  private static final String CHOOSE = "choose";
  private static final String STEP = "step";

  private static final String PARAM_NAME = "name";
  private static final String PARAM_DESC = "description";
  private static final String PARAM_ROLES = "roles";
  private static final String PARAM_ROLES_SELECTION = "roles-selection";
  private static final String PARAM_PROJECTS = "projects";
  private static final String PARAM_PROJECTS_SELECTION = "projects-selection";

  // Template step from which the general "__end" step was entered, so that going back from the
  // general step lands there again.
  private static final String LAST_BASE_TEMPLATE_STEP = "__lastBaseTemplateStep";

  // Sharing value meaning no group or role; withGroupOrRole maps it to role -1, which adds no
  // permission rules.
  public static final String PRIVATE_OPTION = "private.nobody";

  // not collected into step params
  private static final List<String> IGNORED_PARAMS = Arrays.asList(PARAMS, "atl_token", "decorator", "inline", PARAM_STEP, PARAM_BACK, PARAM_PREV_TEMPLATE);
  //don't clear these params when changing template
  private static final List<String> GENERIC_PARAMS = Arrays.asList(PARAM_NAME, PARAM_DESC, PARAM_ROLES, PARAM_PROJECTS);
  // Stored at the top level of the params map rather than under a step key, and overwritten
  // whenever present in the request.
  private static final List<String> GLOBAL_PARAMS = Arrays.asList(PARAM_WELCOME_SCREEN, PARAM_STRUCTURE_PAGE, PARAM_TEMPLATE, LAST_BASE_TEMPLATE_STEP);
  private final StructureFavoriteManager myFavoriteManager;

  private final StructureRecentsManager myRecentsManager;

  // One context shared by step creation and validation; errors it receives land on this action and
  // make invalidInput() true.
  private final TemplateContextImpl myTemplateContext;
  private final PluginAccessor myPluginAccessor;
  private final VelocityTemplatingEngine myVelocityEngine;
  private final VelocityRequestContextFactory myVelocityContextFactory;
  private final StructureStatisticsRecorder myStatisticsRecorder;
  private final ManualAdjustmentService myManualAdjustmentService;
  // License state is read once, when the action is constructed.
  private final boolean myLicensed;

  // View state filled by action() and read through the getters below.
  private String myStep;
  // Starts empty so that nothing is rendered when action() returns the chooser.
  private String myPartialHtml = "";

  //hidden parameters
  private String myEncodedParams = "";

  private String myTemplateKey;
  private String myInitialStep;
  private String myStepTitle;
  private String myLastBaseTemplateStep;
  private String myNextButtonText;
  private boolean myFinish = false;

  public CreateStructure(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, StructureFavoriteManager favoriteManager, StructureRecentsManager recentsManager,
    StructureLicenseManager licenseManager, PluginAccessor pluginAccessor,
    VelocityTemplatingEngine velocityEngine, VelocityRequestContextFactory velocityContextFactory, StructureStatisticsRecorder statisticsRecorder,
    ManualAdjustmentService manualAdjustmentService) {
    super(helper, projectRoleManager, projectManager, structureManager);
    this.myLicensed = licenseManager.isLicensed();
    myFavoriteManager = favoriteManager;
    myStatisticsRecorder = statisticsRecorder;
    myTemplateContext = new TemplateContextImpl();
    myRecentsManager = recentsManager;
    myPluginAccessor = pluginAccessor;
    myVelocityEngine = velocityEngine;
    myVelocityContextFactory = velocityContextFactory;
    myManualAdjustmentService = manualAdjustmentService;
  }

  // Lists every enabled template module, for the chooser view.
  public List<NewStructureTemplateModuleDescriptor> getTemplateModuleDescriptors() {
    return myPluginAccessor.getEnabledModuleDescriptorsByClass(NewStructureTemplateModuleDescriptor.class);
  }

  // A missing template or one whose isEnabled() throws, or fails to link, counts as disabled, so
  // one broken plugin does not break the chooser page.
  public boolean isTemplateEnabled(String templateKey) {
    NewStructureTemplate template = getTemplate(templateKey);
    try {
      return template != null && template.isEnabled();
    } catch (RuntimeException | LinkageError e) {
      logger.warn("Template problem: " + templateKey, e);
      return false;
    }
  }

  // True when the back button was submitted; action() then skips validation and asks the step for
  // the BACK direction.
  public boolean isBack() {
    return getBoolean(PARAM_BACK);
  }

  public String getStep() {
    return myStep;
  }

  // False until action() has set both the rendered step and the template's initial step.
  public boolean isInitialStep() {
    return myInitialStep != null && myInitialStep.equals(myStep);
  }

  public String getPartialHtml() {
    return myPartialHtml;
  }

  public String getEncodedParams() {
    return myEncodedParams;
  }

  public String getTemplateKey() {
    return myTemplateKey;
  }

  public String getStepTitle() {
    return myStepTitle;
  }

  public boolean isFinish() {
    return myFinish;
  }

  public String getLastBaseTemplateStep() {
    return myLastBaseTemplateStep;
  }

  public boolean isStructurePage() {
    return getBoolean(PARAM_STRUCTURE_PAGE);
  }

  public boolean isWelcomeScreen() {
    return getBoolean(PARAM_WELCOME_SCREEN);
  }

  public String getNextButtonText() {
    return myNextButtonText;
  }

  // Depends on myFinish having been set first: on the final step the template's own create label
  // is used, otherwise the generic "next".
  private String getNextButtonKey(NewStructureTemplate template) {
    return isFinish() ? template.getCreateButtonTextKey() : "common.words.next";
  }

  @Override
  protected String action() throws ResultException {
    // Access is checked before any parameter is read.
    requireStructureAccessible();

    // No template key means no template has been picked yet.
    String templateKey = getString(PARAM_TEMPLATE);
    if (templateKey == null) {
      return CHOOSE;
    }
    try {
      myTemplateKey = templateKey;
      NewStructureTemplate template = getTemplate(templateKey);
      if (template == null) {
        throw new ResultException(ERROR, "Unable to find template for the key: " + templateKey);
      }
      // Taken from the request, since it is a global parameter.
      myLastBaseTemplateStep = getString(LAST_BASE_TEMPLATE_STEP);
      String currentStepKey = getCurrentStepKey();
      // Only a submitted step form can be validated or moved from; on first entry the initial step
      // is shown as is.
      boolean possibleValidate = currentStepKey != null;
      currentStepKey = currentStepKey == null ? template.getInitialStep() : currentStepKey;
      myInitialStep = template.getInitialStep();
      // True only when a previous template key is submitted and differs from the current one, i.e.
      // the user switched templates mid-wizard.
      boolean cleanOldTemplateParams =
        !StructureUtil.nnv(getString(PARAM_PREV_TEMPLATE), templateKey).equals(templateKey);
      Map<String, Object> allParams = restoreParams(currentStepKey, cleanOldTemplateParams);
      NewStructureTemplateStep currentStep = getStepByKey(currentStepKey, template, allParams);
      String nextStepKey = currentStepKey;
      // On a forward move with errors, the same step is re-rendered and the original hidden params
      // are sent back unchanged, so the rejected input is not stored; the thrown STEP result stops
      // the rest of the method.
      if (possibleValidate) {
        if (!isBack()) {
          currentStep.validateStep(allParams, myTemplateContext);
          if (invalidInput()) {
            myPartialHtml = renderPartial(currentStepKey, template.hasCustomFinalStep(), createPartialParams(currentStep));
            myStep = currentStepKey;
            myStepTitle = getText(currentStep.getTitleI18nKey());
            // The general step, or a template's own "__end" step, is the last one and gets the
            // create button label.
            myFinish = currentStep instanceof GeneralStep
              || (template.hasCustomFinalStep() && "__end".equals(currentStepKey));
            myEncodedParams = getString(PARAMS);
            myNextButtonText = getText(getNextButtonKey(template));
            throw new ResultException(STEP);
          }
        }
        // The step decides where to go, based on all params and the direction.
        nextStepKey = currentStep.getNextStep(allParams,
          isBack() ? NewStructureTemplateStep.Direction.BACK : NewStructureTemplateStep.Direction.FORWARD, myTemplateContext);
      }

      // Everything, including the just-submitted step, goes into the hidden field for the next
      // request.
      myEncodedParams = StructureUtil.toJson(allParams);
      // "__start" and "__create" are pseudo step keys: back to the chooser, or build the structure
      // now.
      if ("__start".equals(nextStepKey)) {
        return CHOOSE;
      } else if ("__create".equals(nextStepKey)) {
        return createNewStructure(template, allParams);
      }

      // Leaving the general step can only be a back move here, because forward yields "__create";
      // the target is the remembered template step, or the chooser when none was remembered.
      if (possibleValidate && currentStep instanceof GeneralStep) {
        if (myLastBaseTemplateStep == null) {
          return CHOOSE;
        }
        nextStepKey = myLastBaseTemplateStep;
      }

      // Entering "__end" records the step being left, so that a later back move from the general
      // step returns to it, and marks the final step.
      if ("__end".equals(nextStepKey)) {
        myLastBaseTemplateStep = getCurrentStepKey();
        myFinish = true;
      }

      // The next step is created with the merged params so that it can prefill its form from
      // earlier input.
      NewStructureTemplateStep step = getStepByKey(nextStepKey, template, allParams);
      myStepTitle = getText(step.getTitleI18nKey());
      myPartialHtml = renderPartial(nextStepKey, template.hasCustomFinalStep(), createPartialParams(step));
      myStep = nextStepKey;

      myNextButtonText = getText(getNextButtonKey(template));
      return STEP;
    } catch (StructureTemplateException e) {
      throw new ResultException(ERROR, e.getMessage());
    }
  }

  // Model for a step's Velocity partial: a context delegating to this action, the step itself, and
  // the action as "_action".
  private Map<String, Object> createPartialParams(NewStructureTemplateStep step) {
    Map<String, Object> partialParams = new HashMap<>();
    partialParams.put("context", new TemplateContextImpl());
    partialParams.put("step", step);
    partialParams.put("_action", this);
    return partialParams;
  }

  // Templates without a custom final step get the built-in GeneralStep for "__end"; every other
  // key is created by the template.
  private NewStructureTemplateStep getStepByKey(String key, NewStructureTemplate template, Map<String, Object> params) throws StructureTemplateException {
    if (!template.hasCustomFinalStep() && "__end".equals(key)) {
      return new GeneralStep(myHelper, params);
    }
    return template.createStep(key, params, myTemplateContext);
  }

  @Override
  public boolean isAllowedToCreateNewStructures() {
    return myLicensed && super.isAllowedToCreateNewStructures();
  }

  private String createNewStructure(NewStructureTemplate template, Map<String, Object> allParams) throws ResultException {
    // The XSRF token is checked before any write.
    requireXsrfChecked();

    if (!isAllowedToCreateNewStructures()) {
      throw new ResultException(ERROR, getText("s.manage.create.noaccess"));
    }

    // A new, unsaved structure owned by the current user.
    Structure structure = myStructureManager.createStructure();
    structure.setOwner(StructureAuth.getUser());
    try {
      // Only when the built-in general step was used: its name, description and sharing are
      // applied and saved, so the template configures an already saved structure.
      if (!template.hasCustomFinalStep()) {
        GeneralStep generalStep = new GeneralStep(myHelper, allParams);
        structure.setName(generalStep.getName());
        structure.setDescription(generalStep.getDescription());
        structure.setEditRequiresParentIssuePermission(false);

        // A group gives that group one EDIT rule; a role gives one EDIT rule per selected project,
        // e.g. role 10002 with projects 10000,10001 gives two rules; the private option (-1)
        // leaves permissions untouched.
        withGroupOrRole(generalStep.getRoles(), group -> {
          structure.setPermissions(ImmutableList.of(
            new PermissionRule.SetLevel(new PermissionSubject.JiraGroup(group), PermissionLevel.EDIT)
          ));
        }, role -> {
          if (role != -1) {
            List<PermissionRule> rules = new ArrayList<>();
            List<Long> projects = generalStep.getProjects();
            for (Long project : projects) {
              rules.add(new PermissionRule.SetLevel(new PermissionSubject.ProjectRole(project, role), PermissionLevel.EDIT));
            }
            structure.setPermissions(rules);
          }
        }, myHelper);
        
        structure.saveChanges();
      }
      // The template gets the last word on the structure and may save it itself.
      template.configureNewStructure(structure, allParams);
      // The bookkeeping below needs a persisted id, so an id still at 0 forces a save.
      if (structure.getId() == 0) {
        // the template did not save the structure
        structure.saveChanges();
      }
      long id = structure.getId();

      ApplicationUser currentUser = StructureAuth.getUser();
      // New structures become a favorite and a recent item of their creator, and are counted both
      // overall and per template key.
      myFavoriteManager.setFavorite(id, currentUser, true);
      myRecentsManager.markStructureRecent(currentUser, id);
      myStatisticsRecorder.addTotalCountAsync("templateFinished");
      myStatisticsRecorder.addTotalCountAsync("templateFinished." + myTemplateKey);
      // Manual adjustment is switched on only when the service says new structures should have it.
      if (myManualAdjustmentService.isEnabledForNewStructure()) {
        myManualAdjustmentService.setEnabledForStructure(id, true);
      }
      // Redirect when the template asks for it or the wizard was not opened from the structure
      // page; otherwise the id goes back in a response header and the wizard just completes.
      if (template.shouldRedirectForNewStructure() || !StructureUtil.getSingleParameterBoolean(allParams, PARAM_STRUCTURE_PAGE)) {
        setDefaultReturnUrl(template.prepareNewStructureUrl(structure));
        return returnCompleteWithInlineRedirect(getReturnUrl());
      }
      ServletActionContext.getResponse().setHeader(X_WIZARD_STRUCTURE_ID, "" + id);
      return returnComplete();
    } catch (StructureTemplateException newStructureCreationError) {
      throw new ResultException(ERROR, newStructureCreationError.getLocalizedMessage());
    } catch (StructureException e) {
      throw new ResultException(ERROR, getText("s.manage.edit.error", e.getLocalizedMessage(StructureAuth.getUser())));
    }
  }

  // if the argument names an available group, passes it to groupConsumer; otherwise treats it as a role id
  // (PRIVATE_OPTION becomes -1) and passes it to roleConsumer
  private static void withGroupOrRole(String roleOrGroup, Consumer<String> groupConsumer, Consumer<Long> roleConsumer, StructurePluginHelper helper) {
    // A null argument calls neither consumer.
    if (roleOrGroup != null) {
      // Matching is by exact name among the groups available to the current user, so a group name
      // is tried before any role id.
      boolean isGroup = CollectionUtil.contains(helper.getAvailableGroupsForCurrentUser(), (Group group) -> group.getName().equals(roleOrGroup));
      if (isGroup) {
        if (groupConsumer != null) {
          groupConsumer.consume(roleOrGroup);
        }
      } else if (roleConsumer != null) {
        // "private.nobody" becomes -1 and any other value is parsed as a numeric role id, e.g.
        // "10002" gives 10002.
        long role = PRIVATE_OPTION.equals(roleOrGroup) ? -1 : Long.parseLong(roleOrGroup);
        roleConsumer.consume(role);
      }
    }
  }


  @Nullable
  private NewStructureTemplate getTemplate(String key) {
    // Returns null when the key names no enabled template module.
    ModuleDescriptor<?> descriptor = getTemplateDescriptor(key);
    return Util.getModuleSafe(NewStructureTemplate.class, descriptor);
  }

  // Rebuilds the params map from the hidden JSON; after a template switch only top-level name,
  // description, roles and projects survive. Global request params then overwrite top-level keys,
  // and the remaining non-ignored request params are grouped under the current step key.
  private Map<String, Object> restoreParams(String stepName, boolean cleanOldTemplateParams) {
    Map<String, Object> params;
    String s = getString(PARAMS);
    if (StringUtils.isEmpty(s)) {
      params = new HashMap<>();
    } else {
      params = StructureUtil.fromJson(s);
      if (cleanOldTemplateParams) {
        Map<String, Object> newParams = new HashMap<>();
        for (String key : params.keySet()) {
          if (GENERIC_PARAMS.contains(key)) {
            newParams.put(key, params.get(key));
          }
        }
        params = newParams;
      }
    }
    // Raw request parameters of this submission.
    Map currentParams = ActionContext.getParameters();
    Map<String, Object> stepParams = new HashMap<>();
    for (Object key : currentParams.keySet()) {
      if (key instanceof String) {
        if (GLOBAL_PARAMS.contains(key)) {
          params.put((String) key, currentParams.get(key));
        } else if (!(IGNORED_PARAMS.contains(key))) {
          stepParams.put((String) key, currentParams.get(key));
        }
      }
    }
    // The step's map replaces any earlier one, so resubmitting a step after going back overwrites
    // its earlier values.
    params.put(stepName, stepParams);
    return params;
  }

  private String getCurrentStepKey() {
    return getString(PARAM_STEP);
  }

  // Null when the key is not an enabled module or the module is not a template module.
  @Nullable
  private NewStructureTemplateModuleDescriptor getTemplateDescriptor(String templateKey) {
    ModuleDescriptor<?> moduleDescriptor = myPluginAccessor.getEnabledPluginModule(templateKey);
    return moduleDescriptor instanceof NewStructureTemplateModuleDescriptor
      ? (NewStructureTemplateModuleDescriptor) moduleDescriptor : null;
  }

  // Template steps render the Velocity resource the module declares under the step's key,
  // addressed as the module's complete key plus the resource location; the built-in general step
  // uses a fixed file. A missing module or resource gives an ERROR result.
  private String renderPartial(String stepName, boolean templateHasOwnFinalStep, Map<String, Object> externalParams) throws ResultException {
    String templatePath;
    if (templateHasOwnFinalStep || !"__end".equals(stepName)) {
      ModuleDescriptor<?> moduleDescriptor = getTemplateDescriptor(getTemplateKey());
      if (moduleDescriptor == null) {
        throw new ResultException(ERROR, getText("s.tpl.error.module-descriptor-not-found", getTemplateKey()));
      }
      ResourceDescriptor velocityTemplate =
          moduleDescriptor.getResourceDescriptor(JiraWorkflowPluginConstants.RESOURCE_TYPE_VELOCITY, stepName);
      if (velocityTemplate == null || StringUtils.isBlank(velocityTemplate.getLocation())) {
        throw new ResultException(ERROR, getText("s.tpl.template.not-found", stepName));
      }
      templatePath = moduleDescriptor.getCompleteKey() + "/" + velocityTemplate.getLocation();
    } else {
      templatePath = "/templates/structure/create/general.vm";
    }
    return renderVelocityPartial(templatePath, externalParams);
  }

  // The step model is combined with the default Velocity params for the current user's
  // authentication context before rendering to HTML.
  private String renderVelocityPartial(String path, Map<String, Object> externalParams) {
    Map<String, Object> defaultParams = myVelocityContextFactory.getDefaultVelocityParams(new HashMap<>(), myHelper.getAuthenticationContext());
    Map<String, Object> _params = CompositeMap.of(externalParams, defaultParams);
    TemplateSource source = TemplateSources.file(path);
    return myVelocityEngine.render(source).applying(_params).asHtml();
  }


  // Thin adapter that lets templates and steps report field errors and fetch localized text
  // through this action.
  private class TemplateContextImpl implements NewStructureTemplateContext {
    @Override
    public void addError(String fieldKey, String message) {
      CreateStructure.this.addError(fieldKey, message);
    }

    @HtmlSafe
    @Override
    public String htmlEncode(String s) {
      return CreateStructure.this.htmlEncode(s);
    }

    @HtmlSafe
    @Override
    public String getText(String key) {
      return CreateStructure.this.getText(key);
    }

    @HtmlSafe
    @Override
    public String getText(String key, String... values) {
      return CreateStructure.this.getText(key, values);
    }

    /**
     * The action's own error map, which action() checks through invalidInput().
     */
    public Map<String, String> getErrors() {
      //noinspection unchecked
      return CreateStructure.this.getErrors();
    }
  }


  // Built-in final step for templates that lack one; it collects name, description, sharing and
  // projects and stores them under the "__end" key of the params.
  public class GeneralStep implements NewStructureTemplateStep {
    private final StructurePluginHelper myHelper;
    private final Map<String, Object> myParams;

    GeneralStep(StructurePluginHelper helper, Map<String, Object> params) {
      myHelper = helper;
      //noinspection unchecked
      myParams = (Map<String, Object>) params.get("__end");
    }

    @Override
    @NotNull
    public String getTitleI18nKey() {
      return "s.tpl.step.general.title";
    }

    public String getName() {
      // Trimmed with Util.ntrim before it is used as the structure name.
      return Util.ntrim(StructureUtil.getSingleParameter(myParams, PARAM_NAME));
    }

    public String getDescription() {
      return Util.ntrim(StructureUtil.getSingleParameter(myParams, PARAM_DESC));
    }

    @Nullable
    public String getRoles() {
      return StructureUtil.getSingleParameter(myParams, PARAM_ROLES);
    }

    /**
     * Previously submitted sharing selection as JSON, or else a default item for the private
     * option with its localized label.
     */
    public String getInitialShareWithSubjectSelection() {
      return Optional.ofNullable(StructureUtil.getSingleParameter(myParams, PARAM_ROLES_SELECTION))
          .orElseGet(() -> StructureUtil.toJson(new RestSearchItem(
              PRIVATE_OPTION, myHelper.getI18n().getText("s.tpl.step.general.share.private"), null,
              myHelper.getI18n().getText("s.tpl.step.general.share.private"), null, null)));
    }

    @Nullable
    public String getInitialProjectSelection() {
      return StructureUtil.getSingleParameter(myParams, PARAM_PROJECTS_SELECTION);
    }

    /**
     * Comma-separated project ids from the form, each parsed as a Long.
     */
    public List<Long> getProjects() {
      return StructureUtil.getCommaSeparatedParameter(myParams, PARAM_PROJECTS, Long::parseLong);
    }

    /**
     * Errors go to this action; the name is checked by the shared validator, and a real role (not
     * a group, not private) with no selected projects is an error on the projects field.
     */
    @Override
    public void validateStep(@NotNull Map<String, Object> allParams, @NotNull NewStructureTemplateContext context) {
      //noinspection unchecked
      Map<String, Object> params = (Map<String, Object>) allParams.get("__end");

      String rawName = StructureUtil.getSingleParameter(params, PARAM_NAME);
      StructureNameValidator.validate(rawName, PARAM_NAME, (fieldKey, message) -> CreateStructure.this.addError(fieldKey, message), (key, parameters) -> CreateStructure.this.getText(key, parameters));

      // The group consumer is null, so a selected group needs no projects.
      withGroupOrRole(StructureUtil.getSingleParameter(params, PARAM_ROLES), null, role -> {
        List<Long> projects = StructureUtil.getCommaSeparatedParameter(params, PARAM_PROJECTS, Long::parseLong);
        if (role != -1 && projects.isEmpty()) {
          context.addError(PARAM_PROJECTS, context.getText("s.tpl.step.general.no-projects"));
        }
      }, myHelper);
    }

    @Override
    @NotNull
    public String getNextStep(@NotNull Map<String, Object> params, @NotNull Direction direction, @NotNull NewStructureTemplateContext context) {
      // Back returns to the remembered template step, or to the chooser when none was remembered;
      // forward always means create the structure.
      if (direction.isBack()) {
        String lastBaseTemplateState = StructureUtil.getSingleParameter(params, LAST_BASE_TEMPLATE_STEP);
        if (lastBaseTemplateState == null) {
          lastBaseTemplateState = "__start";
        }
        return lastBaseTemplateState;
      }
      return "__create";
    }

    public StructurePluginHelper getHelper() {
      return myHelper;
    }
  }
}
