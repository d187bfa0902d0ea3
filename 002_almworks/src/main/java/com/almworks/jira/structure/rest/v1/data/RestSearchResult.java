package com.almworks.jira.structure.rest.v1.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Picker suggestions for a query (null: suggestions shown before anything is typed), in groups. */
@XmlRootElement
public class RestSearchResult {
  @XmlElement
  public String query;

  @XmlElement
  public List<RestSearchGroup> groups = new ArrayList<>();

  public RestSearchResult() {
  }

  public RestSearchResult(String query, RestSearchGroup group) {
    this(query, Collections.singletonList(group));
  }

  public RestSearchResult(String query, List<RestSearchGroup> groups) {
    this.query = query;
    // Copies the list, so the groups here stay growable even when a singleton or other fixed list
    // is passed in.
    this.groups = new ArrayList<>(groups);
  }
}
