package com.almworks.jira.structure.api.rest;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON form of a forest specification (see ForestSpec.fromRest / toRest). Written here minimal, with
 * the fields that ForestSpec reads and writes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class RestForestSpec {
  public Long structureId;
  public Integer version;
  public Boolean skeleton;
  public Boolean secured;
  public String userKey;
  public RestSQuery sQuery;
  public List<RestTransformation> transformations;
  public Boolean title;

  /**
   * Unknown JSON properties are ignored here too, because the outer class's annotation does not
   * apply to nested classes.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class RestSQuery {
    public String type;
    public String query;
    public Boolean showRecent;

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof RestSQuery)) return false;
      RestSQuery that = (RestSQuery) o;
      return Objects.equals(type, that.type) && Objects.equals(query, that.query) && Objects.equals(showRecent, that.showRecent);
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, query, showRecent);
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class RestTransformation {
    public String module;
    public Map<String, Object> params;

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof RestTransformation)) return false;
      RestTransformation that = (RestTransformation) o;
      // Compared with Map.equals, so key order in params does not matter.
      return Objects.equals(module, that.module) && Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
      return Objects.hash(module, params);
    }
  }

  @Override
  public boolean equals(Object o) {
    // Compares field by field with Objects.equals: a field missing from the JSON and one sent as
    // null are both null and compare equal.
    if (!(o instanceof RestForestSpec)) return false;
    RestForestSpec that = (RestForestSpec) o;
    return Objects.equals(structureId, that.structureId) && Objects.equals(version, that.version) && Objects.equals(skeleton, that.skeleton) && Objects.equals(secured, that.secured)
      && Objects.equals(userKey, that.userKey) && Objects.equals(sQuery, that.sQuery)
      && Objects.equals(transformations, that.transformations) && Objects.equals(title, that.title);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, which keeps the two consistent when a spec is
    // used as a map key.
    return Objects.hash(structureId, version, skeleton, secured, userKey, sQuery, transformations, title);
  }

  @Override
  public String toString() {
    // version is left out, so two specs that differ only in version print the same.
    return "RestForestSpec{structureId=" + structureId + ", skeleton=" + skeleton + ", secured=" + secured + ", userKey=" + userKey
      + ", sQuery=" + (sQuery == null ? null : sQuery.type + ":" + sQuery.query) + ", transformations=" + transformations + ", title=" + title + '}';
  }

  /** For logging: a null spec prints as "null". */
  public static String toString(RestForestSpec spec) {
    return String.valueOf(spec);
  }
}
