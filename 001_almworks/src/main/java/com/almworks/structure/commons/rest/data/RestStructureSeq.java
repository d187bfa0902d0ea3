package com.almworks.structure.commons.rest.data;

import com.almworks.jira.structure.api.structure.Structure;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A page of structures (search results), each in the form of the response format.
 */
@XmlRootElement(name = "structureList")
public class RestStructureSeq {
  /**
   * XML wraps the items as <structures><structure>…</structure></structures>, and JSON writes them
   * as a "structures" array.
   */
  @XmlElementWrapper(name = "structures")
  @XmlElement(name = "structure")
  @JsonProperty("structures")
  public List<RestStructure> structures;

  @XmlElement
  public Boolean haveMore;

  /**
   * The no-argument constructor is required for JAXB and Jackson to build the object when reading.
   */
  public RestStructureSeq() {
  }

  public RestStructureSeq(List<RestStructure> structures) {
    this.structures = structures;
  }

  public List<RestStructure> getStructures() {
    return structures;
  }

  /**
   * Leaves haveMore null and all configuration flags false.
   */
  public static RestStructureSeq fromStructures(Iterable<Structure> structures) {
    // Uses XML format, and the null permission functions count as false for every structure.
    return fromStructures(structures, null, false, false, false, null, null, null, SerializationFormat.XML);
  }

  public static RestStructureSeq fromStructures(
    Iterable<Structure> structures, Boolean haveMore, boolean withPermissions, boolean withOwner,
    boolean canBrowseUsers, Function<Structure, Boolean> generatorConfigurationAllowed,
    Function<Structure, Boolean> effectorConfigurationAllowed, Function<Structure, Boolean> effectorExecutionAllowed,
    SerializationFormat format)
  {
    RestStructureSeq seq = new RestStructureSeq();
    seq.structures = new ArrayList<>();
    // A null iterable gives an empty list, never a null one; structures the user cannot view are
    // left out.
    if (structures != null)
      for (Structure s : structures) {
        RestStructure restStructure =
          RestStructure
            .fromStructure(
              s, withPermissions, withOwner, canBrowseUsers,
              generatorConfigurationAllowed != null && generatorConfigurationAllowed.apply(s),
              effectorConfigurationAllowed != null && effectorConfigurationAllowed.apply(s),
              effectorExecutionAllowed != null && effectorExecutionAllowed.apply(s),
              null, false, format);
        if (restStructure != null) {
          seq.structures.add(restStructure);
        }
      }
    // A null haveMore stays null and is not turned into false.
    seq.haveMore = haveMore;
    return seq;
  }
}
