/*
 * Carries an issue-data change between two data versions, in a form that JSON or XML clients can
 * read.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.services.IssueDataTracker;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestDataUpdate {
  @XmlElement
  public long toVersion;

  @XmlElement
  public long fromVersion;

  @XmlElement
  public Boolean global;

  @XmlElement
  public String issues;

  @Override
  public String toString() {
    return "update[" + fromVersion + "->" + toVersion + "] global=" + global + " issues=" + issues;
  }

  /**
   * Copies both versions. If a full update is required, only global is set to TRUE and issues
   * stays null. Otherwise global stays null and issues holds the changed ids, encoded by
   * TransferFormat from the sorted list. Exactly one of the two is non-null, which tells the
   * client which case it has.
   */
  public static RestDataUpdate fromDataUpdate(IssueDataTracker.DataUpdate update) {
    RestDataUpdate r = new RestDataUpdate();
    r.toVersion = update.getToVersion();
    r.fromVersion = update.getFromVersion();
    if (update.isFullUpdateRequired())
      r.global = Boolean.TRUE;
    else
      r.issues = TransferFormat.encodeSortedIdsArray(update.getChangedIssuesSorted());
    return r;
  }
}
