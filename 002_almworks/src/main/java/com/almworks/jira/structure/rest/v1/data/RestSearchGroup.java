package com.almworks.jira.structure.rest.v1.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A titled group of picker suggestions, with a footer such as "n more". */
@XmlRootElement
public class RestSearchGroup {
  @XmlElement
  public String label;

  @XmlElement
  public String footer;

  /**
   * Starts empty so suggestions can be added without a null check; neither constructor replaces
   * it.
   */
  @XmlElement
  public List<RestSearchItem> items = new ArrayList<>();

  /**
   * Needed by the binding.
   */
  public RestSearchGroup() {
  }

  public RestSearchGroup(String label, String footer) {
    this.label = label;
    this.footer = footer;
  }
}
