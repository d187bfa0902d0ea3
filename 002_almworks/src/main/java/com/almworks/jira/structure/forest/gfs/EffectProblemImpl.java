/*
 * Pairs a generator row id with a problem description. Equality and hashing use both fields, so
 * instances with the same id and description match in sets and as map keys.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.forest.action.EffectProblem;

import java.util.Objects;

public class EffectProblemImpl implements EffectProblem {
  private final long myGeneratorRowId;
  private final String myDescription;

  public EffectProblemImpl(long generatorRowId, String description) {
    myGeneratorRowId = generatorRowId;
    myDescription = description;
  }

  @Override
  public long getGeneratorRowId() {
    return myGeneratorRowId;
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    EffectProblemImpl that = (EffectProblemImpl) o;
    // Objects.equals treats two null descriptions as equal.
    return myGeneratorRowId == that.myGeneratorRowId &&
      Objects.equals(myDescription, that.myDescription);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myGeneratorRowId, myDescription);
  }
}
