/*
 * Shows and saves the configuration form for a structure generator, either an existing one given
 * by a positive generatorId or a new one given by moduleKey plus optional JSON params. action()
 * first resolves the generator into a GeneratorDriver and GeneratorDescriptor, which every later
 * step uses. An unsubmitted request renders the form; a submitted one builds parameters from the
 * request. An existing generator is updated in GeneratorManager after an EDIT_GENERATORS check on
 * its owning structure. A new one is not stored here; its parameters go back to the client in a
 * response header.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.generator.GeneratorDescriptor;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api2g.generator.ResolvedGenerator;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.services.generator.GeneratorDriver;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.collect.CompositeMap;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;
import webwork.action.ServletActionContext;

public class StructureGeneratorEdit extends StructureActionSupport
{
	/**
	 * Response header that carries the URL-encoded JSON parameters of a generator that has no id
	 * yet.
	 */
	private static final String X_STRUCTURE_GENERATOR_PARAMS = "X-Structure-Generator-Params";
	private static final Logger logger = LoggerFactory.getLogger(StructureGeneratorEdit.class);

	private final GeneratorManager myGeneratorManager;
	private final StructureManager myStructureManager;
	private final UserManager myUserManager;
	/**
	 * Set by resolveGenerator and read by every later step.
	 */
	private GeneratorDriver<?> myDriver;
	private GeneratorDescriptor myDescriptor;
	private long myGeneratorId;
	private String myModuleKey;
	private Map<String, Object> myParams;
	private Long myStructureId;
	private String myFormHtml;

	public StructureGeneratorEdit(StructurePluginHelper helper, GeneratorManager generatorManager, StructureManager structureManager, UserManager userManager) {
		super(helper);
		myGeneratorManager = generatorManager;
		myStructureManager = structureManager;
		myUserManager = userManager;
	}

	protected String action() throws ResultException
	{
		// resolveGenerator must run before either branch, since both need myDriver and
		// myDescriptor.
		requireStructureAccessible();
		resolveGenerator();
		if (isExecuted())
			return updateGenerator();
		else
			return renderForm();
	}

	private void resolveGenerator() throws ResultException {
		ResolvedGenerator<?> rg;
		// A positive id selects a stored generator. Transient ids are rejected as not editable,
		// and the user needs EDIT_GENERATORS on the owning structure. The module key path has no
		// permission check at this point.
		if (myGeneratorId > 0) {
			if (IdPartitioning.isTransientId(myGeneratorId)) 
				throw new ResultException(ERROR, getText("s.generator.edit.error.not-editable", myGeneratorId));
			try {
				rg = myGeneratorManager.resolveGenerator(myGeneratorId);
			} catch (StructureException e) {
				throw new ResultException(ERROR, e.getLocalizedMessage()); 
			}
			Long structureId = rg.getOwningStructure();
			if (!myStructureManager.isAccessible(structureId, PermissionLevel.EDIT_GENERATORS))
				throw new ResultException(ERROR, getText("s.item.edit.error.no-edit-generators-perm", structureId));
		} else if (StringUtils.isNotEmpty(myModuleKey)) {
			try {
				rg = myGeneratorManager.resolveGenerator(myModuleKey, myParams, null);
			} catch (StructureException e) {
				throw new ResultException(ERROR, e.getLocalizedMessage());
			}
		} else {
			throw new ResultException(ERROR, "either generatorId or moduleKey should be passed");
		}				
		// The error text names the id when it is positive and the module key otherwise; for
		// example, id 0 with a key reports the key.
		myDriver = GeneratorDriver.createDriver(rg, myGeneratorId);
		if (myDriver == null)
			throw new ResultException(ERROR, getText("s.generator.edit.error.prepare-failed", String.valueOf((myGeneratorId > 0) ? myGeneratorId : myModuleKey), "Unknown generator type"));
		myDescriptor = myDriver.getDescriptor();
		if (myDescriptor == null)
			throw new ResultException(ERROR, getText("s.generator.edit.error.prepare-failed", String.valueOf((myGeneratorId > 0) ? myGeneratorId : myModuleKey), "Missing generator descriptor"));
	}

	private String updateGenerator() throws ResultException {
		requireXsrfChecked();
		Map<String, Object> parameters;
		try {
			// The driver reads the raw request parameters and receives this action, so any form
			// field errors it records are seen by hasAnyErrors below. LinkageError is caught with
			// Exception, so generator code that fails to link ends on the error view instead of
			// escaping the action.
			parameters = myDriver.buildParametersFromForm(ActionContext.getParameters(), this);
		} catch (GeneratorUnavailableException e) {
			logger.warn("generator unavailable", e);
			throw new ResultException(ERROR, e.getLocalizedMessage());
		} catch (Exception | LinkageError e) {
			logger.warn("could not update generator", e);
			throw new ResultException(ERROR, getText("s.generator.edit.error.update-failed", getLabel(), e.getLocalizedMessage()));
		}
		// Validation errors redisplay the form with the submitted values and nothing is saved.
		if (hasAnyErrors()) {
			return renderForm();
		}
		if (myGeneratorId > 0) {
			// Permission is checked again against the owning structure the driver reports before
			// the update is written.
			Long structureId = myDriver.getOwningStructure();
			if (!myStructureManager.isAccessible(structureId, PermissionLevel.EDIT_GENERATORS))
				throw new ResultException(ERROR, getText("s.item.edit.error.no-edit-generators-perm", structureId));
			try {
				myGeneratorManager.updateGenerator(myGeneratorId, myDescriptor.getCompleteKey(), parameters, myDriver.getOwningStructure());
			} catch (StructureException e) {
				throw new ResultException(ERROR, e.getLocalizedMessage());
			}
		} else {
			// A new generator is not stored. The caller reads its parameters from this header as
			// URL-encoded JSON, with each '+' in the encoded text written as '%20'.
			ServletActionContext.getResponse().setHeader(X_STRUCTURE_GENERATOR_PARAMS, StructureUtil.encodeURL(StructureUtil.toJson(parameters)).replace("+", "%20"));
		}
		return returnComplete();
	}

	private String renderForm() throws ResultException {
		Map<String, Object> formParams = new HashMap<String, Object>();
		formParams.put("action", this);
		formParams.put("i18n", myDescriptor.getI18nBean());
		formParams.put("descriptor", myDescriptor);
		formParams.put("module", myDriver.getGenerator());
		formParams.put("generatorId", myGeneratorId);

		if (isExecuted()) {
			// redisplay the submitted form values
			Util.reputFormActionContextParametersInto(formParams);
		} else {
			// On first display, a new generator without params gets the driver's defaults. An
			// existing generator, or a new one given params, shows those parameters.
			try {
				if (myParams == null && myGeneratorId <= 0) {
					myDriver.addDefaultFormParameters(formParams);
				} else {
					myDriver.addParametersToForm(formParams);
				}
			} catch (GeneratorUnavailableException e) {
				logger.warn("generator unavailable", e);
				throw new ResultException(ERROR, e.getLocalizedMessage());				
			} catch (Exception | LinkageError e) {
				logger.warn("could not prepare generator for editing", e);
				throw new ResultException(ERROR, getText("s.generator.edit.error.prepare-failed", myDescriptor.getLabel(), e.getLocalizedMessage()));
			}
		}

		// The generator's own form template comes first, and the platform template for its module
		// type is appended; the 'input' view then shows the result.
		myFormHtml = myDescriptor.getHtml("form", formParams);
		myFormHtml += getPlatformFormHtml(formParams);
		return "input";
	}

	private String getPlatformFormHtml(Map<String, Object> formParams) {
		String completeKey = String.format("com.almworks.jira.structure:%s", myDescriptor.getModuleTypeKey());		
		// The type module is looked up under the com.almworks.jira.structure plugin key with the
		// descriptor's module type key. A missing module, or one without a velocity 'form'
		// resource, adds nothing.
		ModuleDescriptor typeDescriptor = ComponentAccessor.getPluginAccessor().getPluginModule(completeKey);
		if (typeDescriptor == null) return "";

		ResourceDescriptor resource = typeDescriptor.getResourceDescriptor("velocity", "form");
		if (resource == null || StringUtils.isBlank(resource.getLocation())) return "";

		VelocityTemplatingEngine templatingEngine = (VelocityTemplatingEngine) ComponentAccessor.getComponent(VelocityTemplatingEngine.class);
		VelocityRequestContextFactory factory = (VelocityRequestContextFactory) ComponentAccessor.getComponentOfType(VelocityRequestContextFactory.class);
		Map<String, Object> defaultParams = factory.getDefaultVelocityParams(formParams, ComponentAccessor.getJiraAuthenticationContext());
		// Template parameters combine the form map with Jira's default velocity parameters. The
		// template path is the type module's complete key followed by the resource location.
		Map<String, Object> params = CompositeMap.of(formParams, defaultParams);

		TemplateSource source = TemplateSources.file(typeDescriptor.getCompleteKey() + "/" + resource.getLocation());
		return templatingEngine.render(source).applying(params).asHtml();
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

	public void setParams(String params) {
		// The params request value is parsed as JSON into the map used to resolve a new generator.
		myParams = StructureUtil.fromJson(params);
	}
	
	public Long getStructureId() {
		return myStructureId;
	}

	public void setStructureId(Long structureId) {
		myStructureId = structureId;
	}

	public String getLabel() {
		// Falls back to the generator id when the descriptor has no label; for a new generator
		// that id is 0.
		String label = myDescriptor.getLabel();
		if (StringUtils.isBlank(label)) 
			label = String.valueOf(myGeneratorId);
		return label;
	}
	
	public String getDialogTitle() {
		String title = myDescriptor.getDialogTitle();
		if (StringUtils.isBlank(title))
			title = myDescriptor.getCompleteKey();
		return title;
	}

	public ApplicationUser getRunAsUser() {
		// A new generator with no structure id runs as the current user. Otherwise the structure
		// is the owning one for an existing generator or the given structureId for a new one, and
		// the result is that structure's owner. A non-user owner, a null structure id or a
		// structure that cannot be viewed gives null.
		if (myDriver.getGeneratorId() <= 0 && myStructureId == null) {
			return StructureAuth.getUser();
		}
		Long strId = myDriver.getGeneratorId() > 0 ? myDriver.getOwningStructure() : myStructureId;
		try {
			if (strId == null) 
				return null;
			
			PermissionSubject owner = myStructureManager.getStructure(strId, PermissionLevel.VIEW).getOwner();
			if (!(owner instanceof PermissionSubject.JiraUser))
				return null;
			String userKey = ((PermissionSubject.JiraUser) owner).getUserKey();
			return myUserManager.getUserByKey(userKey);
		} catch (StructureException e) {
			return null;
		}
	}

	public String getFormHtml() {
		return myFormHtml;
	}
}
