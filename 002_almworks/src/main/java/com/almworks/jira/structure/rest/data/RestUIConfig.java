package com.almworks.jira.structure.rest.data;

import com.almworks.structure.commons.rest.data.RestStructure;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Additionally to its superclass, contains information applicable to current configuration context <br>
 * If userConfigurable, provides defaultStructure which will be applied to user with no own default structure <br>
 * If issueMissingFromInitialStructure is true, the downloaded structure does not contain an issue for which it is expanded <br>
 */
@XmlRootElement
public class RestUIConfig extends RestUISettings {
  /**
   * Every field is a nullable wrapper, so absent values stay out of the output instead of
   * defaulting to false.
   */
  @XmlElement
  public RestStructure defaultStructure;
  @XmlElement
  public RestStructure initialStructure;
  @XmlElement
  public Boolean userConfigurable;
  @XmlElement
  public Boolean projectAdmin;
  @XmlElement
  public Boolean issueMissingFromInitialStructure;
  @XmlElement
  public Boolean singleStructure;
}
