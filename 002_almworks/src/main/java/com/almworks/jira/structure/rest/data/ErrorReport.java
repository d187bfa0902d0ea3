/*
 * Holds an error as a JAXB-serializable record: a numeric code, an issue id and a message. JAXB
 * uses the no-arg constructor, and the three-argument one sets all fields. toString gives a debug
 * form such as ErrorReport{code=1, issue=10, message='x'}.
 */
package com.almworks.jira.structure.rest.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorReport {
  @XmlElement
  protected int code;

  @XmlElement
  protected long issue;

  @XmlElement
  protected String message;

  public ErrorReport() {
  }

  public ErrorReport(int code, long issue, String message) {
    this.code = code;
    this.issue = issue;
    this.message = message;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("ErrorReport");
    sb.append("{code=").append(code);
    sb.append(", issue=").append(issue);
    sb.append(", message='").append(message).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
