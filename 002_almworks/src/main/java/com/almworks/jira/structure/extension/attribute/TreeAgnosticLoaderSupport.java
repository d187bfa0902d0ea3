package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractDerivedAttributeLoader;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.ImmutableSet;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loaders that give a row's value from the inner attribute's values of the rows of a tree type, read as one flat
 * list whatever the tree type is, and handed to a reducer. Tree types: {@code subtree} (the row, then its
 * descendants in forest order; the reducer is told that the first value is the row's own), {@code strict} (the
 * descendants), {@code children}, {@code leaves} (the leaves of the row's subtree; a row without children is its own
 * leaf), {@code ancestors} (from the top-level row down to the row, cut by {@code fromLevel} and {@code toLevel}: a
 * level above zero counts from the top, level 1 being a top-level row; zero or below counts up from the row, 0 being
 * the row itself and -1 its parent).
 * <p>
 * The rows' inner values are gathered by an intermediate attribute ({@link #VALUES_ID}, served by {@link Provider}):
 * a tree of the subtree's values (an aggregate) for the downward types, the chain of the ancestors' values (a
 * propagate) for {@code ancestors}.
 */
public class TreeAgnosticLoaderSupport {
  /**
   * Id of the intermediate attribute. Provider answers only this id.
   */
  public static final String VALUES_ID = "tree-agnostic-values";
  private static final String ANCESTORS = "ancestors";

  /** Turns the flat list of inner values into the attribute's value. */
  public interface Reducer<V, T> {
    /**
     * firstIsParent is true only for subtree, whose list starts with the row's own value. A null
     * result gives an empty value. A ReducingException gives an error value carrying its data.
     */
    @Nullable
    T reduce(@NotNull List<V> values, boolean firstIsParent) throws ReducingException;
  }

  /** Thrown by a reducer: the value is an error carrying the formula's error value. */
  public static class ReducingException extends RuntimeException {
    @NotNull
    private final SpecialExprValue myErrorValue;

    public ReducingException(@NotNull SpecialExprValue errorValue) {
      // The message is the error value's text.
      super(String.valueOf(errorValue));
      myErrorValue = errorValue;
    }

    @NotNull
    public SpecialExprValue getErrorValue() {
      return myErrorValue;
    }
  }

  @NotNull
  public static <T, V> AttributeLoader<T> createTreeAgnosticAttributeLoader(@NotNull AttributeSpec<T> spec,
    @NotNull AttributeSpec<V> innerSpec, @NotNull String treeType, @NotNull Reducer<V, T> reducer)
  {
    // The intermediate spec depends only on the inner spec and on whether the type is ancestors.
    // So subtree, strict, children and leaves share one aggregate per inner attribute.
    AttributeSpec<Object> valuesSpec = valuesSpec(innerSpec, treeType);
    return new AbstractDerivedAttributeLoader<T>(spec) {
      @Override
      public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
        return Collections.singleton(valuesSpec);
      }

      @Override
      public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
        List<AttributeValue<V>> values = gather(context.getDependencyValue(valuesSpec), treeType, spec.getParams());
        // Undefined when the gathered value has the wrong kind or the tree type is unknown.
        if (values == null) return AttributeValue.undefined();
        List<V> list = new ArrayList<>(values.size());
        for (AttributeValue<V> value : values) {
          // The first error among the inner values makes the whole value an error, keeping that
          // value's loader data. The reducer is then not called.
          if (value.isError()) return AttributeValue.<T>error().withData(value.getLoaderData(Object.class));
          list.add(value.getValue());
        }
        return reduce(reducer, list, treeType);
      }
    };
  }

  /**
   * As above, each inner value with its order key (the inner attribute in another format, such as
   * {@link ValueFormat#ORDER}): the reducer gets the pairs of value and key.
   */
  @NotNull
  public static <T, V, K> AttributeLoader<T> createTreeAgnosticAttributeLoader(@NotNull AttributeSpec<T> spec,
    @NotNull AttributeSpec<V> innerSpec, @NotNull AttributeSpec<K> keySpec, @NotNull String treeType,
    @NotNull Reducer<Map.Entry<V, K>, T> reducer)
  {
    // Values and keys come from two intermediate attributes over the same rows, so their lists
    // line up by position.
    AttributeSpec<Object> valuesSpec = valuesSpec(innerSpec, treeType);
    AttributeSpec<Object> keysSpec = valuesSpec(keySpec, treeType);
    return new AbstractDerivedAttributeLoader<T>(spec) {
      @Override
      public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
        return ImmutableSet.of(valuesSpec, keysSpec);
      }

      @Override
      public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
        List<AttributeValue<V>> values = gather(context.getDependencyValue(valuesSpec), treeType, spec.getParams());
        List<AttributeValue<K>> keys = gather(context.getDependencyValue(keysSpec), treeType, spec.getParams());
        // Lists of different sizes can't be paired, so the value is undefined.
        if (values == null || keys == null || values.size() != keys.size()) return AttributeValue.undefined();
        List<Map.Entry<V, K>> list = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
          // At each position, the value's error wins over the key's.
          AttributeValue<?> error = values.get(i).isError() ? values.get(i) : keys.get(i).isError() ? keys.get(i) : null;
          if (error != null) return AttributeValue.<T>error().withData(error.getLoaderData(Object.class));
          list.add(new AbstractMap.SimpleImmutableEntry<>(values.get(i).getValue(), keys.get(i).getValue()));
        }
        return reduce(reducer, list, treeType);
      }
    };
  }

  private static AttributeSpec<Object> valuesSpec(AttributeSpec<?> innerSpec, String treeType) {
    // Every type but ancestors reads the subtree aggregate; gather then picks the rows for strict,
    // children or leaves.
    return AttributeSpecBuilder.create(VALUES_ID, ValueFormat.ANY).params()
      .setAttribute(innerSpec).set("type", ANCESTORS.equals(treeType) ? ANCESTORS : "subtree").build();
  }

  /** The inner values of the rows of the tree type, from the intermediate attribute's value; null if there are none to read. */
  @Nullable
  @SuppressWarnings("unchecked")
  private static <V> List<AttributeValue<V>> gather(@Nullable Object gathered, String treeType, SpecParams params) {
    List<AttributeValue<V>> values = new ArrayList<>();
    // A Node comes from a downward type and a Path from ancestors. Anything else, null included,
    // gives null.
    if (gathered instanceof Node) {
      Node<V> node = (Node<V>) gathered;
      switch (treeType) {
      case "subtree": node.collect(values, true); break;
      case "strict": node.collect(values, false); break;
      case "children": for (Node<V> child : node.myChildren) values.add(child.myValue); break;
      case "leaves": node.collectLeaves(values); break;
      // A tree type not listed here reads a Node and gives null.
      default: return null;
      }
    } else if (gathered instanceof Path) {
      // The defaults 1 and 0 read from the top-level row down to the row itself. fromdepth and
      // todepth are read as alternatives to fromLevel and toLevel.
      int from = Util.expectEither(params.get("fromLevel"), params.get("fromdepth"), Integer.class, 1);
      int to = Util.expectEither(params.get("toLevel"), params.get("todepth"), Integer.class, 0);
      ((Path<V>) gathered).collect(values, from, to);
    } else {
      return null;
    }
    return values;
  }

  private static <E, T> AttributeValue<T> reduce(Reducer<E, T> reducer, List<E> list, String treeType) {
    try {
      // Only subtree puts the row's own value first. For strict, children and leaves the row is
      // not in the list.
      return AttributeValue.ofNullable(reducer.reduce(list, "subtree".equals(treeType)));
    } catch (ReducingException e) {
      // The exception's error value becomes the loader data of the error.
      return AttributeValue.<T>error().withData(e.getErrorValue());
    }
  }

  /** A row's inner value with the nodes of its children: the row's subtree. */
  private static final class Node<V> {
    final AttributeValue<V> myValue;
    final List<Node<V>> myChildren;

    Node(AttributeValue<V> value, List<Node<V>> children) {
      myValue = value;
      myChildren = children;
    }

    /**
     * Depth first, parent before children. For row A with children B (whose child is C) and D,
     * subtree gives A, B, C, D and strict gives B, C, D.
     */
    void collect(List<AttributeValue<V>> values, boolean self) {
      if (self) values.add(myValue);
      for (Node<V> child : myChildren) child.collect(values, true);
    }

    void collectLeaves(List<AttributeValue<V>> values) {
      // Only a node without children adds itself; a row without children is its own single leaf.
      if (myChildren.isEmpty()) values.add(myValue);
      for (Node<V> child : myChildren) child.collectLeaves(values);
    }
  }

  /** A row's inner value with the chain of its ancestors' values. */
  private static final class Path<V> {
    final AttributeValue<V> myValue;
    @Nullable
    final Path<V> myParent;
    /** The row's level: 1 for a top-level row. */
    final int myLevel;

    Path(AttributeValue<V> value, @Nullable Path<V> parent) {
      myValue = value;
      myParent = parent;
      // A row without a parent Path is at level 1, so levels start at 1.
      myLevel = parent == null ? 1 : parent.myLevel + 1;
    }

    void collect(List<AttributeValue<V>> values, int fromLevel, int toLevel) {
      // A level above zero is absolute; zero or below is counted from the row. At level 4,
      // fromLevel 1 and toLevel -1 give levels 1 to 3: the top-level row down to the parent.
      int from = fromLevel > 0 ? fromLevel : myLevel + fromLevel;
      int to = toLevel > 0 ? toLevel : myLevel + toLevel;
      for (Path<V> p = this; p != null; p = p.myParent) {
        // A from level above the to level adds nothing, which gives an empty list.
        if (p.myLevel >= from && p.myLevel <= to) values.add(p.myValue);
      }
      // Values are collected from the row upwards, then reversed to run from the top down. The
      // whole list is reversed, so it must come in empty.
      Collections.reverse(values);
    }
  }

  /** Serves the intermediate attribute {@link #VALUES_ID}. */
  public static class Provider implements AttributeLoaderProvider {
    @Nullable
    @Override
    public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
      if (!VALUES_ID.equals(attributeSpec.getId())) return null;
      // The inner attribute is the spec's attribute parameter; without one there is no loader.
      AttributeSpec<?> inner = attributeSpec.getParams().getAttributeParameter(null);
      if (inner == null) return null;
      AttributeSpec<Object> spec = attributeSpec.as(ValueFormat.ANY);
      // Any type but ancestors is served as a subtree, which matches valuesSpec.
      return ANCESTORS.equals(attributeSpec.getParams().getString("type")) ? ancestors(spec, inner) : subtree(spec, inner);
    }

    private static <V> AttributeLoader<Object> subtree(AttributeSpec<Object> spec, AttributeSpec<V> inner) {
      return new AbstractAggregateLoader<Object>(spec) {
        @Override
        public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
          return Collections.singleton(inner);
        }

        @Override
        @SuppressWarnings("unchecked")
        public AttributeValue<Object> loadValue(@NotNull List<AttributeValue<Object>> childrenValues, @NotNull AggregateAttributeContext context) {
          List<Node<V>> children = new ArrayList<>(childrenValues.size());
          for (AttributeValue<Object> child : childrenValues) {
            // A child whose value is not a Node makes this row's value an error too.
            if (child == null || !(child.getValue() instanceof Node)) return AttributeValue.error();
            children.add((Node<V>) child.getValue());
          }
          // The row's own inner value is kept as it is, errors included. The derived loader later
          // turns such an error into the result's error.
          return AttributeValue.of(new Node<>(context.getDependencyAttributeValue(inner), children));
        }
      };
    }

    private static <V> AttributeLoader<Object> ancestors(AttributeSpec<Object> spec, AttributeSpec<V> inner) {
      return new PropagateAttributeLoader<Object>() {
        @NotNull
        @Override
        public AttributeSpec<Object> getAttributeSpec() {
          return spec;
        }

        @Override
        public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
          return Collections.singleton(inner);
        }

        @Override
        @SuppressWarnings("unchecked")
        public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<Object>> loadChildren(
          @NotNull AttributeValue<Object> parentValue, @NotNull PropagateAttributeContext.Parent context)
        {
          // When the parent value holds no Path, the row is taken as top-level, at level 1.
          Path<V> parent = parentValue.getValue() instanceof Path ? (Path<V>) parentValue.getValue() : null;
          // All children of one parent share the parent's Path, and each adds its own inner value.
          return (row, rowContext) -> AttributeValue.of(new Path<>(rowContext.getDependencyAttributeValue(inner), parent));
        }
      };
    }
  }
}
