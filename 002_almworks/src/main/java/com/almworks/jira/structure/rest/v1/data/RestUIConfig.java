package com.almworks.jira.structure.rest.v1.data;

import com.almworks.jira.structure.rest.data.RestUISettings;
import com.almworks.structure.commons.rest.data.RestStructure;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The display settings in the context they are asked for (issue, project or board page): the
 * structure shown first, the user's default one, and whether the user may change them.
 * Unset fields stay out of the output.
 */
@XmlRootElement
public class RestUIConfig extends RestUISettings {
  @XmlElement
  public RestStructure defaultStructure;

  @XmlElement
  public RestStructure initialStructure;

  /**
   * These flags are boxed so that an unset one stays null and is left out of the output, rather
   * than sent as false.
   */
  @XmlElement
  public Boolean userConfigurable;

  @XmlElement
  public Boolean projectAdmin;

  @XmlElement
  public Boolean issueMissingFromInitialStructure;

  @XmlElement
  public Boolean singleStructure;
}
