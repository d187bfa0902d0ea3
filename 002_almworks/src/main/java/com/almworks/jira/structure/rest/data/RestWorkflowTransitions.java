/*
 * Wraps a list of workflow transitions as a single JAXB root element.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestWorkflowTransitions {
    @XmlElement
    public List<RestWorkflowTransition> transitions;
}
