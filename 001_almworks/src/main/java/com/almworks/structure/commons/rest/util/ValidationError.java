/*
 * One field-level validation error as JAXB serializes it: the field name, the error value and its
 * string parameters.
 */
package com.almworks.structure.commons.rest.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ValidationError {
  @SuppressWarnings("PublicField")
  @XmlElement
  public String field;
  @SuppressWarnings("PublicField")
  @XmlElement
  public String error;
  @SuppressWarnings("PublicField")
  @XmlElement
  public Collection<String> params;

  /**
   * No-argument constructor for JAXB unmarshalling; it leaves all three fields null.
   */
  public ValidationError() {
  }

  public ValidationError(String field, String error, String ...params) {
    this.field = field;
    this.error = error;
    // Copies the varargs into a modifiable ArrayList; an explicit null array makes Arrays.asList
    // throw NullPointerException.
    this.params = new ArrayList<String>(Arrays.asList(params));
  }
}
