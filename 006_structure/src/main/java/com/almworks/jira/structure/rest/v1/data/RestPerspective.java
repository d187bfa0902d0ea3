/*
 * Carries a perspective's id and spec for REST and keeps the spec as JSON text. The setter accepts
 * any parsed JSON value and re-serializes it, and the getter writes that text back unquoted.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRawValue;

@JsonPropertyOrder({"id", "spec"})
public class RestPerspective {
  public Long id;
  // Hidden from Jackson, so only the annotated spec accessors below read and write this property.
  @JsonIgnore
  public String spec;

  @JsonProperty("spec")
  public void setSpec(Object spec) {
    this.spec = StructureUtil.toJson(spec);
  }

  @JsonProperty("spec")
  @JsonRawValue
  public String getSpec() {
    return spec;
  }

  public static RestPerspective fromBean(PerspectiveBean bean) {
    RestPerspective p = new RestPerspective();
    p.id = bean.getId();
    p.spec = bean.getSpec();
    return p;
  }
}
