/*
 * Maps JIRA project roles to JAXB records, singly through fromRole or as a list wrapped in Seq.
 */
package com.almworks.jira.structure.rest.data;

import com.atlassian.jira.security.roles.ProjectRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestProjectRole {
  @XmlElement
  public Long id;
  @XmlElement
  public String name;
  @XmlElement
  public String description;

  public static RestProjectRole fromRole(ProjectRole role) {
    // A null role maps to null, so a Seq built from a collection with null entries carries null
    // elements.
    if (role == null)
      return null;
    final RestProjectRole r = new RestProjectRole();
    r.id = role.getId();
    r.name = role.getName();
    r.description = role.getDescription();
    return r;
  }
  
  @XmlRootElement
  public static class Seq {
    @XmlElement
    public List<RestProjectRole> roles;
  
    public static Seq fromRoles(Collection<ProjectRole> roles) {
      final Seq r = new Seq();
      // A null collection leaves roles null, which omits the element, rather than producing an
      // empty list.
      if (roles != null) {
        r.roles = new ArrayList<RestProjectRole>(roles.size());
        for (ProjectRole role : roles) {
          r.roles.add(RestProjectRole.fromRole(role));
        }
      }
      return r;
    }
  }

}
