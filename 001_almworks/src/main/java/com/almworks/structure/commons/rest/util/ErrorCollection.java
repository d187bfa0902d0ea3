/*
 * A JAXB-serializable container for a REST reply that gathers general messages and per-field
 * validation errors. Callers add errors and then use isEmpty to tell whether anything failed.
 */
package com.almworks.structure.commons.rest.util;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorCollection {
  @SuppressWarnings("PublicField")
  @XmlElement
  public Collection<String> errorMessages = new ArrayList<String>();
  @SuppressWarnings("PublicField")
  @XmlElement
  public Collection<ValidationError> errors = new ArrayList<ValidationError>();

  public void addGeneralError(String error) {
    errorMessages.add(error);
  }

  public void addFieldError(String field, String error, String ...params) {
         // The varargs parameters are copied into the ValidationError's own list; passing no
         // parameters gives an empty list.
         errors.add(new ValidationError(field, error, params));
  }

  public boolean isEmpty() {
    // True only when both the general and the field lists are empty.
    return errorMessages.isEmpty() && errors.isEmpty();
  }
}
