/*
 * Describes one entry in a forest's history as a flat JAXB record: the structure and version, when
 * it happened, the operation, the user or synchronizer behind it, the forest size, and the
 * affected issue. The from/to parent-path and preceding-sibling fields and the forest texts are
 * plain strings. Callers set every field directly, and nothing is computed here.
 */
package com.almworks.jira.structure.rest.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestForestVersion {
  @XmlElement
  public long structure;

  @XmlElement
  public int version;

  @XmlElement
  public long timestamp;

  @XmlElement
  public String dateTimeFormatted;

  @XmlElement
  public String operation;

  @XmlElement
  public RestUser user;

  @XmlElement
  public RestSynchronizer synchronizer;

  @XmlElement
  public int forestSize;

  @XmlElement
  public long issueId;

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

  @XmlElement
  public String fullForest;
}
