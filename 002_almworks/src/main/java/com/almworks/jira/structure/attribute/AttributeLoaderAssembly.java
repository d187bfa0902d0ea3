package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The loaders of one load: the infos of the requested attributes and of everything they depend on,
 * split into item attributes and forest (row) attributes, each list in calculation order (an
 * attribute after the attributes it depends on); and the requested specs that could not be
 * assembled.
 */
public class AttributeLoaderAssembly {
  private final Map<AttributeSpec<?>, AttributeLoaderInfo<?>> myLoaders;
  private final Set<AttributeSpec<?>> myRequestedAttributes;
  private final Map<AttributeSpec<?>, AttributeProvisionException> myFailedAttributeSpecs;
  private final List<AttributeLoaderInfo<?>> myItemAttributes = new ArrayList<>();
  private final List<AttributeLoaderInfo<?>> myForestAttributes = new ArrayList<>();

  public AttributeLoaderAssembly(@NotNull Map<AttributeSpec<?>, AttributeLoaderInfo<?>> loaders,
    @NotNull Collection<? extends AttributeSpec<?>> requestedAttributes,
    @NotNull Map<AttributeSpec<?>, AttributeProvisionException> failedAttributeSpecs)
  {
    myLoaders = loaders;
    // Copied into a linked set: duplicates are dropped, the request order is kept, and later
    // changes to the caller's collection do not show here.
    myRequestedAttributes = Collections.unmodifiableSet(new LinkedHashSet<>(requestedAttributes));
    // Not copied: failures added to this map later also show in getFailedAttributeSpecs.
    myFailedAttributeSpecs = failedAttributeSpecs;
    // An identity set places each info node once, even when two specs share it or two distinct
    // infos are equal.
    Set<AttributeLoaderInfo<?>> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    for (AttributeLoaderInfo<?> info : loaders.values()) {
      addInOrder(info, visited);
    }
  }

  private void addInOrder(AttributeLoaderInfo<?> info, Set<AttributeLoaderInfo<?>> visited) {
    // A node reached again is skipped, so a shared dependency appears once, at the place of its
    // first visit.
    if (!visited.add(info)) return;
    // Dependencies are added first, so a node always follows what it depends on. For example, A
    // depending on B gives [B, A].
    for (AttributeLoaderInfo<?> dependency : info.getDependencies()) {
      addInOrder(dependency, visited);
    }
    (info.isStoredInItemCache() ? myItemAttributes : myForestAttributes).add(info);
  }

  @NotNull
  public List<AttributeLoaderInfo<?>> getItemAttributes() {
    return myItemAttributes;
  }

  @NotNull
  public List<AttributeLoaderInfo<?>> getForestAttributes() {
    return myForestAttributes;
  }

  public boolean hasItemAttributes() {
    return !myItemAttributes.isEmpty();
  }

  public boolean hasForestAttributes() {
    return !myForestAttributes.isEmpty();
  }

  /** The requested specs (failed ones included), in the order they were requested. */
  @NotNull
  public Set<AttributeSpec<?>> getRequestedAttributes() {
    return myRequestedAttributes;
  }

  public boolean isAttributeRequested(@NotNull AttributeLoaderInfo<?> info) {
    return myRequestedAttributes.contains(info.getSpec());
  }

  /** The requested specs that could not be assembled (now or in an earlier load, until the assembler is cleared). */
  @NotNull
  public Set<AttributeSpec<?>> getFailedAttributeSpecs() {
    // Returns a copy, so callers may change it without touching the shared map.
    return new HashSet<>(myFailedAttributeSpecs.keySet());
  }

  /** @throws IllegalStateException if the spec is not in this assembly */
  @NotNull
  @SuppressWarnings("unchecked")
  public <T> AttributeLoaderInfo<T> getLoaderInfo(@NotNull AttributeSpec<T> spec) {
    AttributeLoaderInfo<?> info = myLoaders.get(spec);
    if (info == null) {
      throw new IllegalStateException("no loader for " + spec + " in the assembly");
    }
    return (AttributeLoaderInfo<T>) info;
  }

  /** @throws IllegalStateException if the spec is not in this assembly */
  public boolean isAttributeStoredInItemCache(@NotNull AttributeSpec<?> spec) {
    return getLoaderInfo(spec).isStoredInItemCache();
  }

  @Override
  public String toString() {
    return "items" + myItemAttributes + " forest" + myForestAttributes + " failed" + myFailedAttributeSpecs.keySet();
  }
}
