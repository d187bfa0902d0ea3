/*
 * Maps a JIRA Project to a JAXB-serialized record; Seq bundles a list of projects with a list of
 * project roles in one response.
 */
package com.almworks.jira.structure.rest.data;

import com.atlassian.jira.project.Project;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestProject {
  @XmlElement
  public String key;
  @XmlElement
  public Long id;
  @XmlElement
  public String name;
  @XmlElement
  public String description;
  @XmlElement
  public List<Long> userRoles;
  @XmlElement
  public String iconUrl;

  public static RestProject fromProject(Project project) {
    // A null project maps to null; otherwise only key, id, name and description are copied,
    // leaving userRoles and iconUrl null for callers to fill.
    if (project == null)
      return null;
    final RestProject r = new RestProject();
    r.key = project.getKey();
    r.id = project.getId();
    r.name = project.getName();
    r.description = project.getDescription();
    return r;
  }
  
  @XmlRootElement
  public static class Seq {
    @XmlElement
    public List<RestProject> projects;
    @XmlElement
    public List<RestProjectRole> roles;
  }
}
