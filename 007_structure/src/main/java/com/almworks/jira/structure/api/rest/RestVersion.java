package com.almworks.jira.structure.api.rest;

import com.almworks.jira.structure.api.pull.DataVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * Flat JAXB form of DataVersion; fromModel and toModel copy the same two ints both ways.
 */
@XmlRootElement
public class RestVersion {
  /**
   * Primitive ints, so a field absent from the input reads as 0.
   */
  @XmlElement
  public int signature;

  @XmlElement
  public int version;
  
  public RestVersion() {
  }

  /**
   * The version argument must be non-null; both of its values are copied as they are.
   */
  public static RestVersion fromModel(@NotNull DataVersion version) {
    RestVersion r = new RestVersion();
    r.signature = version.getSignature();
    r.version = version.getVersion();
    return r;
  }

  /**
   * Each call builds a new DataVersion; an unset RestVersion gives signature 0 and version 0.
   */
  public DataVersion toModel() {
    return new DataVersion(signature, version);
  }
}
