/*
 * A JSON-bound value that describes a forest by structure id, version, query, type, transform list
 * and title flag. Equality, hashing and the text form all use the same six fields, so two specs
 * with the same contents compare equal and hash alike.
 */
package com.almworks.jira.structure.rest2g;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class RestForestSpec {
  public Long structureId;
  public Integer version;
  public RestSQuery sQuery;
  public String type;
  public List<RestTransformSpec> transforms;
  public Boolean title;

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
      .append(structureId)
      .append(version)
      .append(sQuery)
      .append(type)
      .append(transforms)
      .append(title)
      .toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    // This is an exact class match rather than instanceof; because the class is final, it only
    // rejects objects of other types.
    if (getClass() != obj.getClass()) return false;
    RestForestSpec other = (RestForestSpec) obj;
    return new EqualsBuilder()
      .append(structureId, other.structureId)
      .append(version, other.version)
      .append(sQuery, other.sQuery)
      .append(type, other.type)
      .append(transforms, other.transforms)
      .append(title, other.title)
      .isEquals();
  }

  @Override
  public String toString() {
    return "RestForestSpec{" +
      "structureId=" + structureId +
      ", version=" + version +
      ", sQuery=" + sQuery +
      ", type='" + type + '\'' +
      ", transforms=" + transforms +
      ", title=" + title +
      '}';
  }

  /**
   * Null-tolerant form of toString that returns "null" instead of throwing when there is no spec.
   */
  public static String toString(RestForestSpec spec) {
    return spec == null ? "null" : spec.toString();
  }
}
