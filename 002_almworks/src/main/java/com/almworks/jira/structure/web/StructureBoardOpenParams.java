/*
 * Holds the structure id, optional root id and version that a structure board is opened with. It
 * converts them between three forms: a compact "structure:root" string (decode and encode), a
 * request parameter map (parse) and a URL query string (toUrlParams). Equality and hash use only
 * structure and root, so two instances that differ only in version are equal.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;

import java.util.Map;

/**
 * Utility class that serializes/parses common parameters (structure, root).
 */
public class StructureBoardOpenParams {
  private Long myStructure;
  private Long myRoot;
  /**
   * Set only by parse; decode, encode, toUrlParams, equals and hashCode ignore it.
   */
  private Long myVersion;

  public StructureBoardOpenParams() {
  }

  public StructureBoardOpenParams(String encoded) {
    decode(encoded);
  }

  public StructureBoardOpenParams(Long structure) {
    myStructure = structure;
  }

  /**
   * Parses a string and returns success flag.
   * If the return flag is true, structure id will be not null.
   * @param encoded from structure:root (both root and colon may be omitted)
   * @return true if successfully decoded (structure id not null)
   */
  public final boolean decode(String encoded) {
    // Root is cleared as well, so a string without a root does not keep the previous root; version
    // is left as it was.
    myStructure = myRoot = null;
    // split drops trailing empty tokens, so "10:" yields one token, while ":7" yields an empty
    // first token and "7". A null string throws NullPointerException here.
    String[] tokens = encoded.split(":");
    int n = tokens.length;
    if (n > 0)
      myStructure = Util.lvn(tokens[0]);
    if (n > 1)
      myRoot = Util.lvn(tokens[1]);
    // Example: "10:25" sets structure 10 and root 25 and returns true; "0" returns false because
    // the id is not positive.
    return isValid();
  }

  public String encode() {
    assert myStructure != null;
    // Inverse of decode: structure 10 with root 25 gives "10:25", and with no root just "10".
    return myRoot == null ? String.valueOf(myStructure) : myStructure + ":" + myRoot;
  }

  public Long getRoot() {
    return myRoot;
  }

  public Long getStructure() {
    return myStructure;
  }

  public Long getVersion() {
    return myVersion;
  }

  @Override
  public String toString() {
    return "[" + myStructure + (myRoot == null ? "]" : ":" + myRoot + "]");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StructureBoardOpenParams that = (StructureBoardOpenParams) o;

    if (myRoot != null ? !myRoot.equals(that.myRoot) : that.myRoot != null) return false;
    if (myStructure != null ? !myStructure.equals(that.myStructure) : that.myStructure != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myStructure != null ? myStructure.hashCode() : 0;
    result = 31 * result + (myRoot != null ? myRoot.hashCode() : 0);
    return result;
  }

  public StructureBoardOpenParams parse(Map parameters) {
    myStructure = StructureUtil.getSingleParameterLong(parameters, "s");
    myRoot = StructureUtil.getSingleParameterLong(parameters, "root");
    myVersion = StructureUtil.getSingleParameterLong(parameters, "v");
    return this;
  }

  public boolean isValid() {
    return myStructure != null && myStructure > 0;
  }

  /**
   * Gives an empty string when there is no structure, otherwise e.g. "s=10&root=25", using the
   * keys parse reads but leaving out v.
   */
  public String toUrlParams() {
    if (myStructure == null)
      return "";
    StringBuilder r = new StringBuilder("s=").append(myStructure);
    if (myRoot != null)
      r.append("&root=").append(myRoot);
    return r.toString();
  }
}
