/*
 * Describes a workflow transition as a workflow name, an action id and name, and the statuses
 * linked to the transition's source steps. The two-argument constructor builds all of these from
 * Jira workflow objects.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.rest.data.RestIssueConstant;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestWorkflowTransition {
	@XmlElement public String workflow;
	@XmlElement public int action;
	@XmlElement public String name;
	@XmlElement public List<RestIssueConstant> sourceStatuses;

	/**
	 * Collects statuses from the steps that workflow.getStepsForTransition returns, skipping steps
	 * with no linked status. Two steps that share a status add it twice, since nothing merges
	 * them.
	 */
	public RestWorkflowTransition(JiraWorkflow workflow, ActionDescriptor action) {
		sourceStatuses = new ArrayList<RestIssueConstant>();
		final Collection<StepDescriptor> sourceSteps = workflow.getStepsForTransition(action);
		for (StepDescriptor sourceStep : sourceSteps) {
			final Status linkedStatus = workflow.getLinkedStatusObject(sourceStep);
			if (linkedStatus != null) {
				sourceStatuses.add(new RestIssueConstant(linkedStatus));
			}
		}
		this.workflow = workflow.getName();
		this.action = action.getId();
		this.name = action.getName();
	}

  /**
   * JAXB needs a no-argument constructor to create instances while unmarshalling. It leaves every
   * field unset.
   */
  public RestWorkflowTransition() {
  }
}
