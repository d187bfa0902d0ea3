/*
 * Label and value string pair, built through a Jackson @JsonCreator constructor and exposed as
 * public final fields.
 */
package com.almworks.structure.gantt.rest.data.gadget;

import org.codehaus.jackson.annotate.JsonCreator;

public class RestOption {
  public final String label;
  public final String value;

  @JsonCreator
  public RestOption(String label, String value) {
    this.label = label;
    this.value = value;
  }
}
