/*
 * Describes one workflow transition for REST output: the workflow name, the action id and name,
 * and the statuses the transition can start from.
 */
package com.almworks.jira.structure.rest.data;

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
    @XmlElement
    public String workflow;
    @XmlElement
    public int action;
    @XmlElement
    public String name;
    @XmlElement
    public List<RestIssueConstant> sourceStatuses;

    /**
     * Maps each source step of the action to its linked status. Steps with no linked status are
     * skipped, so sourceStatuses can be shorter than the step collection, or empty.
     */
    public RestWorkflowTransition(JiraWorkflow workflow, ActionDescriptor action) {
        sourceStatuses = new ArrayList<RestIssueConstant>();
        Collection<StepDescriptor> sourceSteps = workflow.getStepsForTransition(action);
        for (StepDescriptor sourceStep : sourceSteps) {
            Status linkedStatus = workflow.getLinkedStatusObject(sourceStep);
            if(linkedStatus != null) {
                sourceStatuses.add(new RestIssueConstant(linkedStatus));
            }
        }
        this.workflow = workflow.getName();
        this.action = action.getId();
        this.name = action.getName();
    }

    /**
     * No-argument constructor for JAXB, which leaves every field at its default.
     */
    public RestWorkflowTransition() {
    }
}
