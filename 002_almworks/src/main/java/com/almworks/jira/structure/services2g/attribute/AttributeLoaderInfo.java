/*
 * One node of the loader dependency graph built while attributes are provisioned. Each node holds
 * its direct children and parents, the forest dependency types found on itself or anywhere below
 * it and anywhere above it, and an effective caching strategy. addDependency links a parent to a
 * child. It rejects any path that mixes aggregate and propagate, copies the child's types up
 * through all ancestors and the parent's types down through all descendants, and then lets a
 * MUST_NOT child force MUST_NOT onto the parent.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.ForestDependencyType;
import com.almworks.jira.structure.util.La;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy.MUST_NOT;
import static com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy.SHOULD;
import static com.almworks.jira.structure.api2g.attribute.loader.ForestDependencyType.AGGREGATE;
import static com.almworks.jira.structure.api2g.attribute.loader.ForestDependencyType.PROPAGATE;

/**
 * When dependencies graph is constructed, this class stores the information about each attribute loader.
 * Stores the information about dependencies between loaders.
 */
class AttributeLoaderInfo<T> {
  private static final Logger logger = LoggerFactory.getLogger(AttributeLoaderInfo.class);

  /**
   * Null-tolerant function that maps a node to its attribute spec.
   */
  public static final La<AttributeLoaderInfo<?>, AttributeSpec<?>> SPEC =
    new La<AttributeLoaderInfo<?>, AttributeSpec<?>>() {
      @Override
      public AttributeSpec<?> la(AttributeLoaderInfo<?> info) {
        return info == null ? null : info.getSpec();
      }
    };

  private final AttributeLoader<T> myLoader;
  // direct children
  private final List<AttributeLoaderInfo<?>> myDependencies = new ArrayList<>();
  // direct parents
  private final List<AttributeLoaderInfo<?>> myDependants = new ArrayList<>();

  // types of children
  private final EnumSet<ForestDependencyType> myDependenciesTypes = EnumSet.noneOf(ForestDependencyType.class);
  // types of parents
  private final EnumSet<ForestDependencyType> myDependantTypes = EnumSet.noneOf(ForestDependencyType.class);
  // true if the attribute has been requested
  private boolean myRequested;
  private AttributeCachingStrategy myCachingStrategy;

  public AttributeLoaderInfo(AttributeLoader<T> loader) {
    myLoader = loader;
    // Both type sets start with the node's own type, so the aggregate/propagate checks include the
    // node itself.
    ForestDependencyType type = ForestDependencyType.getType(loader);
    myDependenciesTypes.add(type);
    myDependantTypes.add(type);
    // Starts as the loader's own strategy; updateCachingStrategy may later lower it to MUST_NOT.
    myCachingStrategy = loader.getCachingStrategy();
  }

  public boolean isRequested() {
    return myRequested;
  }

  public void setRequested() {
    myRequested = true;
  }

  // creates an edge from 'this' to 'info', from parent to child
  public void addDependency(AttributeLoaderInfo<?> info, List<AttributeSpec<?>> stack)
    throws AttributeProvisionException
  {
    Set<ForestDependencyType> dependenciesTypes = info.getDependenciesTypes();
    // Example: aggregate A depends on B, and B depends on propagate C. Whichever edge is added
    // second fails, because B's dependant types already hold AGGREGATE or its dependency types
    // already hold PROPAGATE. The stack is copied into the exception as the dependency trace.
    if (myDependantTypes.contains(AGGREGATE) && dependenciesTypes.contains(PROPAGATE)) {
      throw new AttributeProvisionException("aggregate attributes cannot depend on propagate attributes", stack);
    }
    if (myDependantTypes.contains(PROPAGATE) && dependenciesTypes.contains(AGGREGATE)) {
      throw new AttributeProvisionException("propagate attributes cannot depend on aggregate attributes", stack);
    }
    // The edge is recorded before types are spread, so addDependant's downward walk reaches info's
    // existing children and the upward walk reaches this node's parents.
    myDependencies.add(info);
    addDependenciesTypes(dependenciesTypes);
    info.addDependant(this);
    updateCachingStrategy(info);
  }

  private void addDependant(AttributeLoaderInfo<?> info) {
    myDependants.add(info);
    addDependantTypes(info.getDependantTypes());
  }

  /**
   * Recursively adds the types to this node and to every ancestor through myDependants.
   */
  private void addDependenciesTypes(Set<ForestDependencyType> types) {
    myDependenciesTypes.addAll(types);
    for (AttributeLoaderInfo<?> dependant : myDependants) {
      dependant.addDependenciesTypes(types);
    }
  }

  /**
   * Recursively adds the types to this node and to every descendant through myDependencies.
   */
  private void addDependantTypes(Set<ForestDependencyType> types) {
    myDependantTypes.addAll(types);
    for (AttributeLoaderInfo<?> dependency : myDependencies) {
      dependency.addDependantTypes(types);
    }
  }

  /**
   * Only a change to MUST_NOT is applied; any other mismatch leaves this node's strategy as it is.
   * A SHOULD node forced to MUST_NOT is logged as a warning.
   */
  private void updateCachingStrategy(AttributeLoaderInfo<?> dependency) {
    AttributeCachingStrategy another = dependency.getCachingStrategy();
    if (myCachingStrategy == another) return;
    // caching strategy MUST_NOT must always be propagated up the tree
    if (another == MUST_NOT) {
      if (myCachingStrategy == SHOULD) {
        logger.warn("possible performance issue: conflicting caching strategies: " + this + " has " + myCachingStrategy + ", depends on " + dependency + " which has " + another);
      }
      myCachingStrategy = another;
    }
  }

  /**
   * Read-only live views of the sets; they reflect later edges.
   */
  public Set<ForestDependencyType> getDependenciesTypes() {
    return Collections.unmodifiableSet(myDependenciesTypes);
  }

  public Set<ForestDependencyType> getDependantTypes() {
    return Collections.unmodifiableSet(myDependantTypes);
  }

  public AttributeCachingStrategy getCachingStrategy() {
    return myCachingStrategy;
  }

  public AttributeSpec<T> getSpec() {
    return myLoader.getAttributeSpec();
  }

  public AttributeLoader<T> getLoader() {
    return myLoader;
  }

  @Override
  public String toString() {
    StringBuilder r = new StringBuilder();
    r.append(myLoader.getAttributeSpec());
    r.append(":dep(");
    r.append(getDependenciesTypes());
    r.append("),used(");
    r.append(getDependantTypes());
    r.append("),cache(");
    r.append(getCachingStrategy());
    r.append(')');
    return r.toString();
  }

  /**
   * An unchecked cast that is checked only when assertions are enabled; it returns this same
   * instance.
   */
  public <R> AttributeLoaderInfo<R> cast(AttributeSpec<R> spec) {
    assert myLoader.getAttributeSpec().equals(spec) : spec + " " + myLoader.getAttributeSpec();
    //noinspection unchecked
    return (AttributeLoaderInfo<R>) this;
  }
}
