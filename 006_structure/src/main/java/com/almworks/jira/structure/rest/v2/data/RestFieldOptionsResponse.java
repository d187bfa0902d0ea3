package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.extension.field.FieldOption;
import com.almworks.jira.structure.extension.field.FieldOptions;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;

/**
 * A field's options: the groups a search found (each with its label, the count of all its matches and the options
 * of this page), or the options of the ids asked for.
 */
public class RestFieldOptionsResponse {
  @XmlElement
  public List<Group> groups;
  @XmlElement
  public List<Option> values;

  /**
   * A search result sets only groups; values stays null.
   */
  public RestFieldOptionsResponse(FieldOptions[] options) {
    groups = Arrays.stream(options).map(Group::new).collect(Collectors.toList());
  }

  /**
   * A lookup by ids sets only values; groups stays null.
   */
  public RestFieldOptionsResponse(List<FieldOption> options) {
    values = options.stream().map(Option::new).collect(Collectors.toList());
  }

  public static class Group {
    @XmlElement
    public String label;
    @XmlElement
    public int totalCount;
    @XmlElement
    public List<Option> values;

    Group(FieldOptions options) {
      label = options.getLabel();
      // totalCount can be larger than the size of values, since values holds only this page.
      totalCount = options.getTotalCount();
      values = options.getValues().stream().map(Option::new).collect(Collectors.toList());
    }
  }

  public static class Option {
    @XmlElement
    public String id;
    @XmlElement
    public String label;
    @XmlElement
    public String iconUrl;
    @XmlElement
    public String html;
    @XmlElement
    public String metadata;

    /**
     * The fields are copied as they are, so nulls stay null.
     */
    Option(FieldOption option) {
      id = option.id;
      label = option.label;
      iconUrl = option.iconUrl;
      html = option.html;
      metadata = option.metadata;
    }
  }
}
