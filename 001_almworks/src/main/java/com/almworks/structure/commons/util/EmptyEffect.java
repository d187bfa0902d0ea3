/*
 * An action effect that passes itself to the context's effect with a null first argument, and
 * whose run does nothing; INSTANCE is a shared instance.
 */
package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.util.StructureRunnable;

public class EmptyEffect implements ActionEffect, StructureRunnable {
  public static final ActionEffect INSTANCE = new EmptyEffect();

  public void apply(StructureGenerator.EffectContext context) {
    context.effect(null, this);
  }

  @Override
  public void run() throws StructureException {
  }
}
