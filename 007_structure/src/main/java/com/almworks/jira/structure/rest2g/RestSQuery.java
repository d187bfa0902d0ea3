package com.almworks.jira.structure.rest2g;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The query form of a forest spec as sent over REST: the query type and the query text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class RestSQuery {
  public String type;
  public String query;

  /**
   * Hash and equality both use type and query only, so keep the two methods in step when adding a
   * field.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(type).append(query).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // The class is final, so the getClass check is the same as an instanceof test.
    if (obj == null || getClass() != obj.getClass()) return false;
    RestSQuery other = (RestSQuery) obj;
    return new EqualsBuilder().append(type, other.type).append(query, other.query).isEquals();
  }

  @Override
  public String toString() {
    return "RestSQuery{type='" + type + "', query='" + query + "'}";
  }
}
