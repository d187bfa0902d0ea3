/*
 * Wraps an action effect so that an Exception or LinkageError thrown while applying it is logged
 * against the generator id and turned into a block of the effect context with that generator's
 * error message; other errors still propagate.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;

class SafeEffect implements ActionEffect {
  private final long myGeneratorId;
  private final ActionEffect myUnsafe;

  public SafeEffect(long generatorId, ActionEffect unsafe) {
    myGeneratorId = generatorId;
    myUnsafe = unsafe;
  }

  @Override
  public void apply(StructureGenerator.EffectContext context) {
    try {
      myUnsafe.apply(context);
    } catch (Exception | LinkageError e) {
      GeneratorDriver.logGeneratorError(myGeneratorId, "ActionEffect", e);
      context.block(GeneratorDriver.getGeneratorErrorMessage(myGeneratorId));
    }
  }
}
