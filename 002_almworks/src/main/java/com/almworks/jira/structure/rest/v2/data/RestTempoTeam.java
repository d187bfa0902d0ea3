package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.tempo.TempoTeam;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/** A Tempo team as the pickers show it: its id and name. */
@XmlRootElement
public class RestTempoTeam {
  /**
   * Boxed, so an id can be absent (null) rather than read as 0.
   */
  @XmlElement
  public Integer id;

  @XmlElement
  public String name;

  @NotNull
  public static RestTempoTeam fromTempoTeam(@NotNull TempoTeam value) {
    RestTempoTeam r = new RestTempoTeam();
    r.id = value.getId();
    r.name = value.getName();
    return r;
  }
}
