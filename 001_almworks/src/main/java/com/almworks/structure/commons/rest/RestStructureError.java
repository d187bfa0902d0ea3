package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.StructureUtil;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The REST error body. Its fields are public and may be filled in after a factory method returns,
 * as RestExceptionMapper does with message.
 */
@XmlRootElement(name = "structureError")
public class RestStructureError {
  @XmlElement
  public Integer code;
  @XmlElement
  public String error;
  @XmlElement
  public Long structureId;
  @XmlElement
  public Long viewId;
  @XmlElement
  public Long issueId;
  @XmlElement
  public String issueKey;
  @XmlElement
  public String message;
  @XmlElement
  public String localizedMessage;

  /**
   * Ids of zero or less mean "not set" and are left null so they are omitted from the output.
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
      // The key is looked up only when there is a positive issue id.
      rse.issueKey = StructureUtil.getDebugIssueKey(issueId);
    }
    return rse;
  }

  /**
   * No code is set here, unlike the structureException path.
   */
  public static RestStructureError invalidData(Throwable e) {
    RestStructureError rse = new RestStructureError();
    // The error text is fixed, and message carries the cause's text, which may be null.
    rse.error = "Invalid request data";
    rse.message = e.getMessage();
    return rse;
  }

  /**
   * Only error is filled; every other field stays null.
   */
  public static RestStructureError text(String text) {
    RestStructureError rse = new RestStructureError();
    rse.error = text;
    return rse;
  }

}
