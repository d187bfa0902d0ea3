/*
 * A JAXB bean describing one edit to a forest. It holds an action name, the rows it applies to,
 * the target forest and position given by under, after and before, and the original row ids. It
 * also carries where cut rows came from and free-form parameters.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestAction {
  /**
   * These constants are the action names this bean defines for the action field. The field is a
   * plain String, so nothing here restricts it to them.
   */
  public static final String ADD = "add";
  public static final String COPY = "copy";
  public static final String MOVE = "move";
  public static final String REMOVE = "remove";

  @XmlElement
  public String action;

  @XmlElement
  public Long rowId;

  @XmlElement
  public List<Long> rowIds;

  @XmlElement
  public String forest;

  @XmlElement
  public Long under;

  @XmlElement
  public Long after;

  @XmlElement
  public Long before;

  @XmlElement
  public List<Long> originalRowIds;

  @XmlElement
  public CutFrom cutFrom;

  @XmlElement
  public Map<String, Object> parameters;


  /**
   * Describes the source of cut rows: a forest spec and version, the row ids, and whether the cut
   * went through the clipboard.
   */
  @XmlRootElement
  public static class CutFrom {
    @XmlElement
    public boolean viaClipboard;
    @XmlElement
    public RestForestSpec spec;
    @XmlElement
    public RestVersion version;
    @XmlElement
    public List<Long> rowIds;
  }
}
