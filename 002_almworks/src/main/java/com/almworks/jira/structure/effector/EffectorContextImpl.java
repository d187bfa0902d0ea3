/*
 * Records which attribute specs an effector asks for while it runs against a fixed forest spec, so
 * the caller can read the full set afterwards through getRequiredSpecs.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.effector.EffectorContext;
import com.almworks.jira.structure.api.forest.ForestSpec;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class EffectorContextImpl implements EffectorContext {
  private final ForestSpec myForestSpec;
  private Set<AttributeSpec<?>> myWantedAttributes;

  public EffectorContextImpl(@NotNull ForestSpec forestSpec) {
    myForestSpec = forestSpec;
  }

  @Override
  public void requireAttribute(@NotNull AttributeSpec<?> spec) {
    // The set is created on the first request, and repeated requests for an equal spec collapse
    // into one entry.
    if (myWantedAttributes == null)
      myWantedAttributes = new HashSet<>();
    myWantedAttributes.add(spec);
  }

  @NotNull
  @Override
  public ForestSpec getForestSpec() {
    return myForestSpec;
  }

  @NotNull
  public Collection<? extends AttributeSpec<?>> getRequiredSpecs() {
    // Returns the live set rather than a copy, or an empty set when nothing was required.
    return myWantedAttributes == null ? Collections.emptySet() : myWantedAttributes;
  }
}
