/*
 * Wraps a list of issue constants, or of subclasses such as RestIssueType, so that it serializes
 * under a single root element.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueConstants {
  @XmlElement
  public List<? extends RestIssueConstant> constants;

}
