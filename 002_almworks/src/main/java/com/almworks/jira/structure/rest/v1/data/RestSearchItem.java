package com.almworks.jira.structure.rest.v1.data;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One entry of a picker's suggestions: the value to submit, its label and title, the label as
 * HTML with the matched part marked, and optionally the entity itself and extra parameters.
 */
@XmlRootElement
public class RestSearchItem {
  @XmlElement
  public String value;

  @XmlElement
  public String label;

  @XmlElement
  public String title;

  @XmlElement
  public String html;

  @XmlElement
  public Object entity;

  @XmlElement
  public Map<String, String> params;

  public RestSearchItem() {
  }

  /**
   * Without extra parameters: params stays null until addParams is called.
   */
  public RestSearchItem(String value, String label, String title, String html, Object entity) {
    this(value, label, title, html, entity, null);
  }

  public RestSearchItem(String value, String label, String title, String html, Object entity, Map<String, String> params) {
    this.value = value;
    this.label = label;
    this.title = title;
    this.html = html;
    this.entity = entity;
    this.params = params;
  }

  /**
   * Merges into the existing parameters, making an insertion-ordered map on first use; a key
   * already present takes the new value.
   */
  public void addParams(Map<String, String> params) {
    if (this.params == null) {
      this.params = new LinkedHashMap<>();
    }
    this.params.putAll(params);
  }
}
