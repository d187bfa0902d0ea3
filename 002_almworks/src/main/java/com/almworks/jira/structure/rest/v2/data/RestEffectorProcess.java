/*
 * A JAXB bean describing an effector process run: process id and user, start and finish text,
 * status, the target structure, the effectors involved and the id of a reverted process.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.data.RestUser;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestEffectorProcess {
  @XmlElement
  public long processId;

  @XmlElement
  public String userKey;

  @XmlElement
  public RestUser user;

  @XmlElement
  public String started;

  @XmlElement
  public RestEffectorProcessStatus status;

  @XmlElement
  public String finished;

  @XmlElement
  public RestStructureInfo structure;

  @XmlElement
  public List<RestEffectorInfo> effectors;

  @XmlElement
  public Long revertedProcessId;

  /**
   * Identifies the structure the process ran on by numeric id and name.
   */
  public static class RestStructureInfo {
    public long id;
    public String name;

    public RestStructureInfo(long id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /**
   * Identifies one effector by a nullable Long id and a name. The name is also readable through
   * getName.
   */
  public static class RestEffectorInfo {
    public Long id;
    public String name;

    public RestEffectorInfo(Long id, String name) {
      this.id = id;
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }
}
