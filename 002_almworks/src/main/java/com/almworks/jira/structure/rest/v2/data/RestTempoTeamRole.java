package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.tempo.TempoTeamRole;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/** A Tempo team role as the pickers show it: its id and name. */
@XmlRootElement
public class RestTempoTeamRole {
  /**
   * Boxed, so an id can be absent (null) rather than read as 0.
   */
  @XmlElement
  public Integer id;

  @XmlElement
  public String name;

  @NotNull
  public static RestTempoTeamRole fromTempoTeamRole(@NotNull TempoTeamRole value) {
    RestTempoTeamRole r = new RestTempoTeamRole();
    r.id = value.getId();
    r.name = value.getName();
    return r;
  }
}
