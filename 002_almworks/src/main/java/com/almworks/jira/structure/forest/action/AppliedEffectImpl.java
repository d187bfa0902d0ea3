/*
 * Immutable value object implementing AppliedEffect: the constructor stores the generator row id,
 * the external flag, the description and the reversible flag, and each getter returns its value
 * unchanged. Nothing is validated, so a null description is kept and returned as given.
 */
package com.almworks.jira.structure.forest.action;

import com.almworks.jira.structure.api.forest.action.AppliedEffect;

public class AppliedEffectImpl implements AppliedEffect {

  private final long myGeneratorRowId;
  private final boolean myExternal;
  private final String myDescription;
  private final boolean myReversible;

  public AppliedEffectImpl(long generatorRowId, boolean external, String description, boolean reversible) {
    myGeneratorRowId = generatorRowId;
    myExternal = external;
    myDescription = description;
    myReversible = reversible;
  }

  @Override
  public long getGeneratorRowId() {
    return myGeneratorRowId;
  }

  @Override
  public boolean isExternal() {
    return myExternal;
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public boolean isReversible() {
    return myReversible;
  }
}
