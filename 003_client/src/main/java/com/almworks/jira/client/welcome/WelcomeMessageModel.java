/*
 * JAXB model written as a "welcome" element with a single "message" value; noMessage() builds one
 * whose message is null, and the empty constructor is the no-argument form JAXB needs.
 */
package com.almworks.jira.client.welcome;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "welcome")
public class WelcomeMessageModel  {
  @XmlElement(name = "message")
  private String myMessage;

  public WelcomeMessageModel() {
  }

  public WelcomeMessageModel(String message) {
    myMessage = message;
  }

  public static WelcomeMessageModel noMessage() {
    return new WelcomeMessageModel(null);
  }

  public void setMessage(String message) {
    myMessage = message;
  }
}
