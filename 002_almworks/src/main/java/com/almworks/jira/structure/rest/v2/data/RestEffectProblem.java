/*
 * A JAXB bean reporting a problem found while applying an effect: the generator row id and a
 * description.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.forest.action.EffectProblem;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement
public class RestEffectProblem {
  @XmlElement
  public long generatorRowId;

  @XmlElement
  public String description;

  /**
   * Copies the two fields from the EffectProblem into a new bean and keeps no reference to the
   * source object.
   */
  public static @NotNull RestEffectProblem fromEffectProblem(@NotNull EffectProblem problem) {
    RestEffectProblem p = new RestEffectProblem();
    p.generatorRowId = problem.getGeneratorRowId();
    p.description = problem.getDescription();
    return p;
  }
}
