package com.almworks.jira.structure.rest2g;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One transformation of a forest spec as sent over REST: the module that transforms and its parameters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class RestTransformSpec {
  public String module;
  public Map<String, Object> params;

  /**
   * Hash and equality use module and params; params compare by Map.equals, so entry order does not
   * matter.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(module).append(params).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || getClass() != obj.getClass()) return false;
    RestTransformSpec other = (RestTransformSpec) obj;
    // A null params map is not equal to an empty one, since EqualsBuilder treats null as unequal
    // to anything but null.
    return new EqualsBuilder().append(module, other.module).append(params, other.params).isEquals();
  }

  @Override
  public String toString() {
    return "RestTransformSpec{module='" + module + "', params=" + params + '}';
  }
}
