/*
 * Provides a do-nothing update effect shared through one instance: applying it passes the context
 * a null first argument and itself as the runnable, and its run does no work.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.UpdateEffect;
import com.almworks.jira.structure.util.StructureRunnable;

public class EmptyEffect implements UpdateEffect, StructureRunnable {
  public static final UpdateEffect INSTANCE = new EmptyEffect();

  @Override
  public void run() throws StructureException {
    // nothing
  }

  @Override
  public void apply(StructureGenerator.EffectContext ctx) {
    ctx.effect(null, this);
  }
}
