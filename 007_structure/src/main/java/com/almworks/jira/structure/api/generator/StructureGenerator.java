package com.almworks.jira.structure.api.generator;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.RunnableE;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generator: a plugin module that builds or transforms part of a forest automatically. A
 * generator is one of five kinds ({@link Inserter}, {@link Extender}, {@link Grouper},
 * {@link Sorter}, {@link Filter}); its instances are configured with parameters (a JSON-like map)
 * edited through a form. Generators that also handle user actions (moving rows and so on)
 * implement {@link ActionHandlingGenerator}.
 */
public interface StructureGenerator extends ConfigurableGenerator {
  /**
   * What every context gives: items and per-generator objects that live as long as the context.
   */
  interface Context {
    /**
     * Objects stored here last as long as the context, so a generator can keep state between
     * calls; the caller's variable fixes T.
     */
    @Nullable
    <T> T getObject(@Nullable Object key);

    void putObject(@Nullable Object key, @Nullable Object value);
  }

  /**
   * The context of a forest generation.
   */
  interface GenerationContext extends Context {
    /**
     * @return true if generation should stop as soon as possible
     */
    boolean isStopped();

    /**
     * @return the forest as generated up to this generator
     */
    @NotNull
    ItemForest previewForest();

    /**
     * @return the changes of items since the previous generation
     */
    @NotNull
    ItemVersionUpdate itemsUpdate();

    /**
     * @return the changes of items since the given version (for caches a generator keeps between
     * generations)
     */
    @NotNull
    ItemVersionUpdate itemsUpdate(@NotNull DataVersion fromVersion);

    /**
     * Registers a filter that tells which item changes make the generated forest out of date.
     */
    void addItemChangeFilter(@NotNull ItemChangeFilter filter);

    /**
     * Registers a checker asked whether the generated forest is out of date.
     */
    void addUpdateChecker(@NotNull UpdateChecker checker);

    /**
     * Objects kept only for this generation (not for later update checks).
     */
    @Nullable
    <T> T getTempObject(@Nullable Object key);

    /**
     * Objects stored here are gone after this generation, so whatever filters and checkers need
     * later must go through putObject.
     */
    void putTempObject(@Nullable Object key, @Nullable Object value);
  }

  /**
   * The context in which {@link ItemChangeFilter}s and {@link UpdateChecker}s work.
   */
  interface ItemChangeFilterContext extends Context {
    /**
     * Gives filters and checkers the current item for an id; null when it cannot be resolved as
     * itemClass.
     */
    @Nullable
    <T> T resolveItem(@NotNull ItemIdentity itemId, @NotNull Class<T> itemClass);

  }

  /**
   * Where effects of user actions are reported: an action is blocked, yielded to another
   * generator, or results in an effect to run.
   */
  interface EffectContext {
    /**
     * The action cannot be done; the explanation is shown to the user.
     */
    void block(String explanation);

    /**
     * This generator does nothing about the action and lets others handle it.
     */
    void yield(String explanation);

    /**
     * The action is done by running {@code effect}.
     */
    void effect(String explanation, RunnableE<? extends StructureException> effect);
  }

  /**
   * The context of handling a user action (add, move, remove rows) by a generator.
   */
  interface HandlingContext extends Context {
    /**
     * Same meaning as in EffectContext: the action is refused and the explanation shown.
     */
    void block(String explanation);

    /**
     * The generator leaves the action to other generators.
     */
    void yield(String explanation);

    /**
     * The action is done by {@code effect}; {@code inverse} undoes it (null if it cannot be undone).
     */
    void effect(@NotNull ActionEffect effect, @Nullable ActionEffect inverse);

    /**
     * @return the parameters of the generator handling the action
     */
    @NotNull
    Map<String, Object> parameters();
  }

  /**
   * Adds rows at the position of the generator.
   */
  interface Inserter extends StructureGenerator {
    /**
     * Rows go into builder; long work should check context.isStopped() and return early.
     */
    void createFragment(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context, @NotNull ItemForestBuilder builder);
  }

  /**
   * Adds sub-rows under rows of the forest.
   */
  interface Extender extends StructureGenerator {
    /**
     * The function is made from the parameters and this generation's context; it may be null.
     */
    @Nullable
    ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context);

    interface ExtenderFunction {
      /**
       * Only rows for which this is true are meant to be passed to extend.
       */
      boolean isApplicableTo(@NotNull StructureRow row);

      void extend(@NotNull StructureRow row, @NotNull ItemForestBuilder builder);
    }
  }

  /**
   * Puts rows under group rows.
   */
  interface Grouper extends StructureGenerator {
    /**
     * May be null; the function is made from the parameters and this generation's context.
     */
    @Nullable
    GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context);

    /**
     * @return a short label of what the rows are grouped by, or null
     */
    @Nullable
    String getSemanticLabel(@NotNull Map<String, Object> parameters);

    /**
     * getGroups maps a row to group identities; createGroupRows turns a set of them into group
     * rows.
     */
    interface GrouperFunction {
      /**
       * @return the groups the row belongs to; empty if none
       */
      @Nullable
      Set<ItemIdentity> getGroups(@NotNull StructureRow row);

      /**
       * Adds the group rows, in their order, for the given groups.
       */
      void createGroupRows(@NotNull Set<ItemIdentity> groups, @NotNull ItemListBuilder builder);

      /**
       * @return true if a row in this group cannot be in other groups at the same time
       */
      boolean isExclusiveGroup(@NotNull ItemIdentity group);
    }
  }

  /**
   * Orders rows under each parent.
   */
  interface Sorter extends StructureGenerator {
    /**
     * Rows under each parent are ordered with the function this returns; null is allowed.
     */
    @Nullable
    CompareFunction getCompareFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context);

    /**
     * @return the checker of rows the sorter applies to, or null for all rows
     */
    @Nullable
    default ApplicabilityChecker getApplicabilityChecker(@NotNull Map<String, Object> parameters, @NotNull Context context) {
      return null;
    }

    interface CompareFunction {
      int compare(@NotNull StructureRow row1, @NotNull StructureRow row2);
    }
  }

  /**
   * Tells whether a sorter applies to a row.
   */
  interface ApplicabilityChecker {
    /**
     * True when the sorter should order this row.
     */
    boolean isApplicableTo(@NotNull StructureRow row);
  }

  /**
   * Hides rows that do not match.
   */
  interface Filter extends StructureGenerator {
    /**
     * Null is allowed; rows are kept or hidden by the function's matches.
     */
    @Nullable
    FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context);

    interface FilterFunction {
      /**
       * False hides the row.
       */
      boolean matches(@NotNull StructureRow row);
    }
  }
}
