/*
 * JAXB error body sent by AbstractResource.errorObject; the three factories fill different subsets
 * of fields and leave the rest null.
 */
package com.almworks.jira.structure.api2g.rest;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.util.StructureUtil;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="structureError")
public class RestStructureError {
  @XmlElement public Integer code;
  @XmlElement public String error;
  @XmlElement public Long structureId;
  @XmlElement public Long viewId;
  @XmlElement public Long issueId;
  @XmlElement public String issueKey;
  @XmlElement public String message;
  @XmlElement public String localizedMessage;

  /**
   * Only this factory sets code. Structure, view and issue IDs are copied only when positive, so
   * zero means absent; for an issue, a debug key is also resolved through StructureUtil.
   */
  public static RestStructureError structureException(StructureException e) {
    RestStructureError rse = new RestStructureError();
    rse.code = e.getError().getCode();
    rse.error = e.getError().toString();
    if (e.getStructure() > 0)
      rse.structureId = e.getStructure();
    if (e.getView() > 0)
      rse.viewId = e.getView();
    rse.message = e.getMessage();
    rse.localizedMessage = e.getLocalizedMessage();
    long issueId = e.getIssue();
    if (issueId > 0) {
      rse.issueId = issueId;
      rse.issueKey = StructureUtil.getDebugIssueKey(issueId);
    }
    return rse;
  }

  /**
   * Sets a fixed error label and uses the throwable's message as the detail.
   */
  public static RestStructureError invalidData(Throwable t) {
    RestStructureError rse = new RestStructureError();
    rse.error = "Invalid request data";
    rse.message = t.getMessage();
    return rse;
  }

  /**
   * Puts the text into error, not message.
   */
  public static RestStructureError text(String message) {
    RestStructureError rse = new RestStructureError();
    rse.error = message;
    return rse;
  }

}
