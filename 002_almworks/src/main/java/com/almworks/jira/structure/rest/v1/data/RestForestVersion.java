package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.rest.data.RestSynchronizer;
import com.almworks.structure.commons.rest.data.RestUser;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One version of a structure's forest: who changed it, when, and the changes made. The forests and positions of a
 * change, and the full forest, are only in the full form of a version.
 */
@XmlRootElement
public class RestForestVersion {
  /**
   * The structure's id; together with version it names one forest version.
   */
  @XmlElement
  public long structure;

  @XmlElement
  public int version;

  @XmlElement
  public long timestamp;

  /**
   * Text ready for display, alongside the raw timestamp.
   */
  @XmlElement
  public String dateTimeFormatted;

  @XmlElement
  public RestUser user;

  @XmlElement
  public RestSynchronizer synchronizer;

  @XmlElement
  public List<Change> changes;

  @XmlElement
  public Map<String, String> itemTypes;

  @XmlElement
  public String fullForest;

  /**
   * Which fields are set depends on the operation; unset strings stay null and are left out.
   */
  public static class Change {
    @XmlElement
    public String operation;

    /**
     * As primitives, forestSize and moveDirection are always written, as 0 when never set.
     */
    @XmlElement
    public int forestSize;

    @XmlElement
    public String itemId;

    @XmlElement
    public String issueKey;

    @XmlElement
    public String issueSummary;

    @XmlElement
    public int moveDirection;

    @XmlElement
    public String forest;

    @XmlElement
    public String parentPathFrom;

    @XmlElement
    public String precedingSiblingsFrom;

    @XmlElement
    public String parentPathTo;

    @XmlElement
    public String precedingSiblingsTo;
  }
}
