package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A formula to check, with the names of the variables that the column defines for it.
 */
@XmlRootElement
public class RestExprValidationRequest {
  /**
   * The text as typed; ranges in the result are offsets into it.
   */
  @XmlElement
  public String expr;

  @XmlElement
  public List<String> definedVariables;
}
