/*
 * Metadata sent to the gantt config editor: link types, precisions, work calendars, time zones,
 * defaults, issue types and two flags about the agile plugin and the Jira Software licence. The
 * nested types copy Jira link types and Precision values into serializable form.
 */
package com.almworks.structure.gantt.rest.data.config;

import com.almworks.structure.gantt.precision.Precision;
import com.almworks.structure.gantt.rest.data.RestIssueType;
import com.almworks.structure.gantt.rest.data.RestTimeZone;
import com.almworks.structure.gantt.rest.data.RestWorkCalendarMeta;
import com.atlassian.jira.issue.link.IssueLinkType;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestGanttConfigMeta {
  @XmlElement
  public List<LinkType> linkTypes;

  @XmlElement
  public List<RestPrecision> precisions;

  @XmlElement
  public List<RestWorkCalendarMeta> calendars;

  @XmlElement
  public List<RestTimeZone> zones;

  /**
   * Untyped map, so each value is serialized as whatever object it holds.
   */
  @XmlElement
  public Map<String, Object> defaults;

  @XmlElement
  public List<RestIssueType> issueTypes;

  @XmlElement
  public boolean isAgilePluginEnabled;

  @XmlElement
  public boolean isJiraSoftwareLicensed;

  /**
   * Copies a Jira issue link type with its id, name and the outward and inward labels that name
   * each direction of the link.
   */
  @XmlRootElement
  public static class LinkType {
    @XmlElement
    public Long id;
    @XmlElement
    public String name;
    @XmlElement
    public String outward;
    @XmlElement
    public String inward;

    public static LinkType fromLinkType(IssueLinkType linkType) {
      LinkType result = new LinkType();
      result.id = linkType.getId();
      result.name = linkType.getName();
      result.outward = linkType.getOutward();
      result.inward = linkType.getInward();
      return result;
    }
  }

  /**
   * Serializable form of one Precision value.
   */
  @XmlRootElement
  public static class RestPrecision {
    @XmlElement
    public String id;

    @XmlElement
    public String name;

    public static RestPrecision create(Precision precision) {
      RestPrecision result = new RestPrecision();
      // Both id and name take precision.name(), so the two fields are always equal.
      result.id = precision.name();
      result.name = precision.name();
      return result;
    }
  }
}
