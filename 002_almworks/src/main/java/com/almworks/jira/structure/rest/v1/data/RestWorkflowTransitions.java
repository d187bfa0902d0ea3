/*
 * Wraps a list of RestWorkflowTransition records under transitions; the list is null unless set.
 */
package com.almworks.jira.structure.rest.v1.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestWorkflowTransitions {
	@XmlElement public List<RestWorkflowTransition> transitions;
}
