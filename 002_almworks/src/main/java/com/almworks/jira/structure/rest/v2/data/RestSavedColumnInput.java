package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.savedcolumn.SavedColumnInputParameters;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A saved column as the client sends it to be made or changed.
 */
@XmlRootElement
public class RestSavedColumnInput {
  @XmlElement
  public String name;

  @XmlElement
  public String description;

  /** The key of the view column it makes, e.g. "formula". */
  @XmlElement
  public String type;

  @XmlElement
  public Map<String, Object> parameters;

  /**
   * Passes all four fields on as they are, nulls included; what a null means is left to the
   * receiver.
   */
  public SavedColumnInputParameters toColumnInputParameters() {
    return new SavedColumnInputParameters().setName(name).setDescription(description).setType(type)
      .setParameters(parameters);
  }
}
