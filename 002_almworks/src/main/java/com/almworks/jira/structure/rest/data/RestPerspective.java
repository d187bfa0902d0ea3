/*
 * Carries a perspective's id and its spec, which is kept as a JSON string but read and written by
 * Jackson as an embedded JSON value rather than a quoted string.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.util.StructureUtil;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.annotate.JsonRawValue;

@JsonPropertyOrder({"id", "spec"})
public class RestPerspective {
  public Long id;
  @JsonIgnore
  public String spec;

  // @JsonIgnore on the field makes Jackson use this setter and the raw getter; whatever JSON value
  // arrives is turned back into text by StructureUtil.toJson.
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
